/*
 * Adds to the parent status response a flag that tells whether a script was found, next to the
 * parent's success value.
 */
package com.torrotro.xlrelease.views;

public class SharedConfigurationStatusResponse extends ConfigurationStatusResponse {
    private Boolean scriptFound;

    public SharedConfigurationStatusResponse(Boolean success, Boolean scriptFound) {
        super(success);
        this.scriptFound = scriptFound;
    }

    /**
     * Same as the two-argument form, but also passes error text up to the parent.
     */
    public SharedConfigurationStatusResponse(Boolean success, Boolean scriptFound, String errorText) {
        super(success, errorText);
        this.scriptFound = scriptFound;
    }

    public Boolean getScriptFound() {
        return scriptFound;
    }

    public void setScriptFound(Boolean scriptFound) {
        this.scriptFound = scriptFound;
    }
}

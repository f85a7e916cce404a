package com.torrotro.xlrelease.views;

/**
 * Whether a connection test of a configuration succeeded, with the error text when it did not.
 */
public class ConfigurationStatusResponse {
    private Boolean success;
    private String errorText;

    public ConfigurationStatusResponse(Boolean success) {
        this.success = success;
    }

    public ConfigurationStatusResponse(Boolean success, String errorText) {
        this.success = success;
        this.errorText = errorText;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getErrorText() {
        return errorText;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }
}

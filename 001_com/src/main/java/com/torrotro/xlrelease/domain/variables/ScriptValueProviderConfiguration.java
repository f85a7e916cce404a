package com.torrotro.xlrelease.domain.variables;

import com.torrotro.deployit.plugin.api.udm.Property;

/**
 * The possible values are the result of a script, a resource at the given location.
 */
public class ScriptValueProviderConfiguration extends ValueProviderConfiguration {
    @Property(required = false, hidden = true)
    private String script;

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }
}

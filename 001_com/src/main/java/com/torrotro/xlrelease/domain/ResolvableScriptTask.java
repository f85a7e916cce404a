/*
 * Holds a script written into the task and answers the two hooks of BaseScriptTask: this task
 * itself holds the script fields, and the property named "script" is one of them.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;

/**
 * A script task whose script is written in the task itself.
 */
@Metadata(virtual = true)
public abstract class ResolvableScriptTask extends BaseScriptTask {
    @Property(required = false, size = Property.Size.LARGE)
    protected String script;

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    @Override
    protected ConfigurationItem scriptFieldsHolder() {
        return this;
    }

    @Override
    protected boolean isScriptField(PropertyDescriptor pd) {
        // The match is exact and case-sensitive, so renaming the field would leave it unrecognised
        // as a script field.
        return "script".equals(pd.getName());
    }
}

package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;

import java.util.List;

/**
 * A plug-in task type as offered to users, with the input and output properties of its script.
 */
public class PythonScriptDefinition extends TaskDefinition {
    private final List<PropertyDescriptor> inputProperties;
    private final List<PropertyDescriptor> outputProperties;

    public PythonScriptDefinition(Type type) {
        this(type, true);
    }

    public PythonScriptDefinition(Type type, boolean allowed) {
        super(type, allowed);
        PythonScript script = type.getDescriptor().newInstance(null);
        this.inputProperties = script.getInputProperties();
        this.outputProperties = script.getOutputProperties();
    }

    public List<PropertyDescriptor> getInputProperties() {
        return inputProperties;
    }

    public List<PropertyDescriptor> getOutputProperties() {
        return outputProperties;
    }
}

package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The script of a plug-in task type. Plug-in types extend this type in type definition files,
 * with properties in the categories "input", "output" and "transitional", and may set the hidden
 * properties scriptLocation, abortScriptLocation, iconLocation, iconClass, taskColor,
 * outputVarHelpText and maxOutputPropertySize. Without scriptLocation the script is the classpath
 * resource prefix/Name.py of the type.
 */
@Metadata(virtual = true, description = "The script of a plug-in task type.")
public class PythonScript extends BaseConfigurationItem {
    public static final String INPUT = "input";
    public static final String OUTPUT = "output";
    public static final String TRANSITIONAL = "transitional";
    static final int DEFAULT_MAX_OUTPUT_PROPERTY_SIZE = 10000;

    @Property(asContainment = true, required = false)
    private CustomScriptTask customScriptTask;
    @Property(required = false, hidden = true)
    private String configurationUri;

    public CustomScriptTask getCustomScriptTask() {
        return customScriptTask;
    }

    public void setCustomScriptTask(CustomScriptTask customScriptTask) {
        this.customScriptTask = customScriptTask;
    }

    public String getConfigurationUri() {
        return configurationUri;
    }

    public void setConfigurationUri(String configurationUri) {
        this.configurationUri = configurationUri;
    }

    public List<PropertyDescriptor> getInputProperties() {
        return propertiesIn(INPUT);
    }

    public List<PropertyDescriptor> getOutputProperties() {
        return propertiesIn(OUTPUT);
    }

    public List<PropertyDescriptor> getTransitionalProperties() {
        return propertiesIn(TRANSITIONAL);
    }

    public Collection<PropertyDescriptor> getTransitionalAndOutputProperties() {
        List<PropertyDescriptor> properties = getTransitionalProperties();
        properties.addAll(getOutputProperties());
        return properties;
    }

    private List<PropertyDescriptor> propertiesIn(String category) {
        return getType().getDescriptor().getPropertyDescriptors().stream().filter(pd -> category.equals(pd.getCategory()))
                .collect(Collectors.toList());
    }

    /** The script to run now: the next script a previous run asked for, else the script of the type. */
    public String getScript() throws IOException {
        String location = customScriptTask != null && customScriptTask.hasNextScriptToExecute() ? customScriptTask.getNextScriptPath() : getScriptLocation();
        return ScriptHelper.readScript(location);
    }

    public String getAbortScript() throws IOException {
        String location = getAbortScriptLocation();
        return location == null ? null : ScriptHelper.readScript(location);
    }

    public String getScriptLocation() {
        String location = typeProperty("scriptLocation");
        return location != null ? location : getType().getPrefix() + "/" + getType().getName() + ".py";
    }

    public String getAbortScriptLocation() {
        return typeProperty("abortScriptLocation");
    }

    public String getIconLocation() {
        return typeProperty("iconLocation");
    }

    public String getIconClass() {
        return typeProperty("iconClass");
    }

    public String getTaskColor() {
        return typeProperty("taskColor");
    }

    public String getOutputVarHelpText() {
        return typeProperty("outputVarHelpText");
    }

    public int getMaxOutputPropertySize() {
        Object size = hasProperty("maxOutputPropertySize") ? getProperty("maxOutputPropertySize") : null;
        return size == null ? DEFAULT_MAX_OUTPUT_PROPERTY_SIZE : Integer.parseInt(size.toString());
    }

    private String typeProperty(String name) {
        Object value = hasProperty(name) ? getProperty(name) : null;
        return value == null ? null : value.toString();
    }
}

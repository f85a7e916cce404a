package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;

import java.util.Set;

/**
 * Runs the script of a plug-in task type; its PythonScript holds the type and the input and
 * output properties. A script may ask to be run again after an interval, with another script.
 */
@Metadata(description = "A task that runs the script of a plug-in task type.", label = "Custom Script")
public class CustomScriptTask extends BaseScriptTask {
    /** The type of a script whose definition is no longer known. */
    public static final Type UNKNOWN_TYPE = Type.valueOf("xlrelease.UnknownType");

    @Property(nested = true, required = false)
    private PythonScript pythonScript;
    @Property(required = false)
    private String statusLine;
    @Property(required = false, hidden = true)
    private String nextScriptPath;
    @Property(required = false, hidden = true, description = "Seconds until the next script runs")
    private Integer interval;
    @Property(required = false)
    private boolean keepPreviousOutputPropertiesOnRetry;

    public PythonScript getPythonScript() {
        return pythonScript;
    }

    public void setPythonScript(PythonScript pythonScript) {
        this.pythonScript = pythonScript;
    }

    @Override
    public Type getTaskType() {
        return pythonScript != null ? pythonScript.getType() : getType();
    }

    public boolean isUnknown() {
        return pythonScript != null && UNKNOWN_TYPE.equals(pythonScript.getType());
    }

    public String getStatusLine() {
        return statusLine;
    }

    public void setStatusLine(String statusLine) {
        this.statusLine = statusLine;
    }

    public String getNextScriptPath() {
        return nextScriptPath;
    }

    public void setNextScriptPath(String nextScriptPath) {
        this.nextScriptPath = nextScriptPath;
    }

    public boolean hasNextScriptToExecute() {
        return nextScriptPath != null && !nextScriptPath.isEmpty();
    }

    /** The script that runs now: the next one asked for, else the script of the type. */
    public String getScriptPath() {
        return hasNextScriptToExecute() ? nextScriptPath : pythonScript.getScriptLocation();
    }

    /** Forgets the next run, once it has been picked up. */
    public void resetSchedule() {
        nextScriptPath = null;
        interval = null;
    }

    public Integer getInterval() {
        return interval;
    }

    public void setInterval(Integer interval) {
        this.interval = interval;
    }

    public boolean isKeepPreviousOutputPropertiesOnRetry() {
        return keepPreviousOutputPropertiesOnRetry;
    }

    public void setKeepPreviousOutputPropertiesOnRetry(boolean keepPreviousOutputPropertiesOnRetry) {
        this.keepPreviousOutputPropertiesOnRetry = keepPreviousOutputPropertiesOnRetry;
    }

    /** A type may keep its tasks in progress until a signal, through a "waitForSignal" property. */
    public boolean isWaitingForSignal() {
        return pythonScript != null && pythonScript.hasProperty("waitForSignal") && Boolean.TRUE.equals(pythonScript.getProperty("waitForSignal"));
    }

    public boolean hasAbortScript() {
        return pythonScript != null && pythonScript.getAbortScriptLocation() != null;
    }

    @Override
    protected Set<String> usedVariableKeys() {
        Set<String> keys = super.usedVariableKeys();
        keys.addAll(variableKeysIn(pythonScript));
        return keys;
    }

    @Override
    protected Set<String> outputVariableKeys() {
        Set<String> keys = super.outputVariableKeys();
        if (pythonScript != null) {
            for (PropertyDescriptor pd : pythonScript.getOutputProperties()) {
                Object value = pd.get(pythonScript);
                keys.addAll(variableKeysIn(value instanceof String ? (String) value : null));
                keys.addAll(variableKeysIn(variableMapping.get("pythonScript." + pd.getName())));
            }
        }
        return keys;
    }

    @Override
    protected ConfigurationItem scriptFieldsHolder() {
        return pythonScript;
    }

    @Override
    protected boolean isScriptField(PropertyDescriptor pd) {
        return PythonScript.INPUT.equals(pd.getCategory());
    }

    @Override
    Changes retry() {
        resetSchedule();
        return super.retry();
    }
}

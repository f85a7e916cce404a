package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;

import java.util.Map;

/**
 * A task that the server runs as a script, in the engine its type names.
 */
@Metadata(virtual = true)
public abstract class BaseScriptTask extends Task {
    @Property(required = false, hidden = true)
    protected String engine = "jython";

    protected BaseScriptTask() {
        automated = true;
    }

    public String getEngine() {
        return engine;
    }

    /** The item whose text properties the script sees. */
    protected abstract ConfigurationItem scriptFieldsHolder();

    protected abstract boolean isScriptField(PropertyDescriptor pd);

    /**
     * Writes the values of the given variables and password variables (keyed ${key}) into the
     * text fields the script sees, and records in the changes which variables were used. A
     * variable without a value stays as it is unless freezeEvenIfUnresolved.
     */
    public void freezeVariablesInCustomFields(Map<String, String> variables, Map<String, String> passwordVariables, Changes changes, boolean freezeEvenIfUnresolved) {
        ConfigurationItem holder = scriptFieldsHolder();
        for (PropertyDescriptor pd : holder.getType().getDescriptor().getPropertyDescriptors()) {
            if (pd.getKind() != PropertyKind.STRING || !isScriptField(pd) || !(pd.get(holder) instanceof String)) {
                continue;
            }
            String text = (String) pd.get(holder);
            String frozen = freeze(freeze(text, variables, changes, freezeEvenIfUnresolved), passwordVariables, changes, freezeEvenIfUnresolved);
            if (!frozen.equals(text)) {
                pd.set(holder, frozen);
                changes.update(holder);
            }
        }
    }

    private static String freeze(String text, Map<String, String> values, Changes changes, boolean freezeEvenIfUnresolved) {
        String result = text;
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (result.contains(entry.getKey()) && (entry.getValue() != null || freezeEvenIfUnresolved)) {
                result = result.replace(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
                changes.getVariablesUsed().add(entry.getKey());
            }
        }
        return result;
    }
}

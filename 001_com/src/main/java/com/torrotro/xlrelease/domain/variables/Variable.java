package com.torrotro.xlrelease.domain.variables;

import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.xlrelease.domain.utils.PythonScriptCiHelper;

/**
 * A named value of a release, a folder or the global configuration, which texts use as ${key}.
 * Each subclass holds a value of its own kind and converts what it is given to that kind.
 */
public abstract class Variable extends BaseConfigurationItem {
    @Property
    private String key;

    @Property(defaultValue = "true")
    private boolean requiresValue = true;

    @Property(defaultValue = "true")
    private boolean showOnReleaseStart = true;

    @Property(required = false, nested = true)
    private ValueProviderConfiguration valueProvider;

    @Property(required = false, hidden = true)
    private String folderId;

    public abstract Object getValue();

    /**
     * The value a script sees and compares against when this variable has none.
     */
    public abstract Object getEmptyValue();

    /**
     * Converts a value of another Java type to the kind of this variable, or throws
     * IllegalArgumentException; null stays null.
     */
    protected abstract Object convert(Object value);

    protected abstract void assign(Object convertedValue);

    public void setUntypedValue(Object value) {
        assign(value == null ? null : convert(value));
    }

    public boolean isValueAssignableFrom(Object value) {
        if (value == null) {
            return true;
        }
        try {
            convert(value);
            return true;
        } catch (IllegalArgumentException | ClassCastException e) {
            return false;
        }
    }

    public boolean isValueEmpty() {
        return PythonScriptCiHelper.isEmpty(getValue());
    }

    public String getValueAsString() {
        return getValue() == null ? null : getValue().toString();
    }

    public boolean isPassword() {
        return false;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean getRequiresValue() {
        return requiresValue;
    }

    public void setRequiresValue(boolean requiresValue) {
        this.requiresValue = requiresValue;
    }

    public boolean getShowOnReleaseStart() {
        return showOnReleaseStart;
    }

    public void setShowOnReleaseStart(boolean showOnReleaseStart) {
        this.showOnReleaseStart = showOnReleaseStart;
    }

    public ValueProviderConfiguration getValueProvider() {
        return valueProvider;
    }

    public void setValueProvider(ValueProviderConfiguration valueProvider) {
        this.valueProvider = valueProvider;
    }

    public String getFolderId() {
        return folderId;
    }

    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }
}

/*
 * Password variable whose value is a String field marked as a password property, next to an
 * optional externalVariableValue; isPassword reports true and the empty value is an empty string.
 */
package com.torrotro.xlrelease.domain.variables;

import com.torrotro.deployit.plugin.api.udm.Property;

/**
 * A secret text, stored encrypted; its value may instead come from an external configuration,
 * named by its id.
 */
public class PasswordStringVariable extends Variable {
    @Property(required = false, password = true)
    private String value;

    @Property(required = false)
    private String externalVariableValue;

    @Override
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getExternalVariableValue() {
        return externalVariableValue;
    }

    public void setExternalVariableValue(String externalVariableValue) {
        this.externalVariableValue = externalVariableValue;
    }

    @Override
    public boolean isPassword() {
        return true;
    }

    @Override
    public String getEmptyValue() {
        return "";
    }

    @Override
    protected Object convert(Object value) {
        // Any input is stored as its toString text, so the number 5 becomes the text 5.
        return value.toString();
    }

    @Override
    protected void assign(Object convertedValue) {
        value = (String) convertedValue;
    }
}

/*
 * Variable holding a boolean: convert accepts a Boolean or the text true or false, assign stores
 * it, and the empty value is false.
 */
package com.torrotro.xlrelease.domain.variables;

import com.torrotro.deployit.plugin.api.udm.Property;

public class BooleanVariable extends Variable {
    @Property(required = false)
    private boolean value;

    @Override
    public Boolean getValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }

    @Override
    public Boolean getEmptyValue() {
        return false;
    }

    /**
     * Takes a Boolean or the text true or false in any case.
     */
    @Override
    protected Object convert(Object value) {
        if (value instanceof Boolean) {
            return value;
        }
        // Any other text, such as yes or 1, is refused rather than read as false, which
        // Boolean.valueOf alone would do.
        if ("true".equalsIgnoreCase(value.toString()) || "false".equalsIgnoreCase(value.toString())) {
            return Boolean.valueOf(value.toString());
        }
        throw new IllegalArgumentException("Not a boolean: " + value);
    }

    @Override
    protected void assign(Object convertedValue) {
        // A null converted value is stored as false.
        value = convertedValue != null && (Boolean) convertedValue;
    }
}

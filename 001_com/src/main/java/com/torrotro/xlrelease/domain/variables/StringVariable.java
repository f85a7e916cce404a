/*
 * Holds one text value; anything assigned through setUntypedValue is stored in its toString form.
 */
package com.torrotro.xlrelease.domain.variables;

import com.torrotro.deployit.plugin.api.udm.Property;

/**
 * Takes any value in its text form.
 */
public class StringVariable extends Variable {
    @Property(required = false)
    private String value;

    @Override
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String getEmptyValue() {
        return "";
    }

    @Override
    protected Object convert(Object value) {
        // Never sees null, since setUntypedValue assigns null directly; 42 becomes "42".
        return value.toString();
    }

    @Override
    protected void assign(Object convertedValue) {
        value = (String) convertedValue;
    }
}

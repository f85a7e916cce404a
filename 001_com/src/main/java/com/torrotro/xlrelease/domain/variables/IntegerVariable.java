/*
 * Variable holding an Integer, converted from a number or its text.
 */
package com.torrotro.xlrelease.domain.variables;

import com.torrotro.deployit.plugin.api.udm.Property;

import java.math.BigDecimal;

public class IntegerVariable extends Variable {
    @Property(required = false)
    private Integer value;

    @Override
    public Integer getValue() {
        return value;
    }

    public void setValue(Integer value) {
        this.value = value;
    }

    @Override
    public Integer getEmptyValue() {
        return null;
    }

    /**
     * Takes a whole number within the range of int, or its text.
     */
    @Override
    protected Object convert(Object value) {
        if (value instanceof Number || value instanceof String) {
            try {
                // BigDecimal accepts trimmed text such as 42 or 4.0, while intValueExact refuses
                // 4.5 and values beyond int range, such as 2147483648. Non-numeric text throws
                // NumberFormatException, itself an IllegalArgumentException.
                return new BigDecimal(value.toString().trim()).intValueExact();
            } catch (ArithmeticException e) {
                throw new IllegalArgumentException("Not an integer: " + value, e);
            }
        }
        // Other types, such as Boolean, are refused.
        throw new IllegalArgumentException("Not an integer: " + value);
    }

    @Override
    protected void assign(Object convertedValue) {
        value = (Integer) convertedValue;
    }
}

/*
 * Variable holding a string map in insertion order; the empty value is a new empty map.
 */
package com.torrotro.xlrelease.domain.variables;

import com.torrotro.deployit.plugin.api.udm.Property;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapStringStringVariable extends Variable {
    @Property(required = false)
    private Map<String, String> value = new LinkedHashMap<>();

    @Override
    public Map<String, String> getValue() {
        return value;
    }

    public void setValue(Map<String, String> value) {
        this.value = value;
    }

    @Override
    public Map<String, String> getEmptyValue() {
        return new LinkedHashMap<>();
    }

    /**
     * Takes any map, each key and value in its text form.
     */
    @Override
    protected Object convert(Object value) {
        // Keys go through String.valueOf, so a null key becomes the text null while null values
        // stay null; the LinkedHashMap keeps the source map's iteration order.
        Map<String, String> map = new LinkedHashMap<>();
        ((Map<?, ?>) value).forEach((k, v) -> map.put(String.valueOf(k), v == null ? null : v.toString()));
        return map;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void assign(Object convertedValue) {
        value = (Map<String, String>) convertedValue;
    }
}

/*
 * Variable holding a list of strings; the empty value is a new empty list, and convert turns any
 * collection into an ArrayList of text elements.
 */
package com.torrotro.xlrelease.domain.variables;

import com.torrotro.deployit.plugin.api.udm.Property;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class ListStringVariable extends Variable {
    @Property(required = false)
    private List<String> value = new ArrayList<>();

    @Override
    public List<String> getValue() {
        return value;
    }

    public void setValue(List<String> value) {
        this.value = value;
    }

    @Override
    public List<String> getEmptyValue() {
        return new ArrayList<>();
    }

    /**
     * Takes any collection, each element in its text form.
     */
    @Override
    protected Object convert(Object value) {
        // Null elements stay null rather than becoming the text null; a value that is not a
        // Collection fails with ClassCastException.
        return ((Collection<?>) value).stream().map(v -> v == null ? null : v.toString()).collect(Collectors.toCollection(ArrayList::new));
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void assign(Object convertedValue) {
        value = (List<String>) convertedValue;
    }
}

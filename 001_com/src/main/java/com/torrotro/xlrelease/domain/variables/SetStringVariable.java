/*
 * Holds a set of texts in first-given order, converting values from elsewhere into such a set.
 */
package com.torrotro.xlrelease.domain.variables;

import com.torrotro.deployit.plugin.api.udm.Property;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

public class SetStringVariable extends Variable {
    @Property(required = false)
    private Set<String> value = new LinkedHashSet<>();

    @Override
    public Set<String> getValue() {
        return value;
    }

    public void setValue(Set<String> value) {
        this.value = value;
    }

    @Override
    public Set<String> getEmptyValue() {
        // A new set per call, so callers changing it never alter a later empty value.
        return new LinkedHashSet<>();
    }

    /**
     * Takes any collection, each element in its text form; repeated elements count once.
     */
    @Override
    protected Object convert(Object value) {
        // A non-collection fails the cast with ClassCastException, which isValueAssignableFrom
        // reports as false; [1, "1", 2] becomes {"1", "2"}.
        return ((Collection<?>) value).stream().map(v -> v == null ? null : v.toString()).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void assign(Object convertedValue) {
        value = (Set<String>) convertedValue;
    }
}

// Stands in for the maker's library: suggested values for a property in a form.
package com.torrotro.deployit.plugin.api.reflect;

import java.util.List;

public class InputHint {
    private final Type referencedType;
    private final List<InputHintValue> values;

    public InputHint(Type referencedType, List<InputHintValue> values) {
        this.referencedType = referencedType;
        this.values = values;
    }

    public Type getReferencedType() {
        return referencedType;
    }

    public List<InputHintValue> getValues() {
        return values;
    }
}

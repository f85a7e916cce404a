/*
 * Mutable holder for one variable as a request sends it: key, type name and an untyped value. JSON
 * binding fills it through the setters, or the two-argument constructor sets key and value.
 */
package com.torrotro.xlrelease.views;

/**
 * A variable with its value, by key (with or without "${...}") and type.
 */
public class VariableView {
    private String key;
    /**
     * Stays this string-variable type unless the request or setType gives another;
     * ReleaseFormConverter picks the variable class from it.
     */
    private String type = "xlrelease.StringVariable";
    private Object value;

    public VariableView() {
    }

    public VariableView(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}

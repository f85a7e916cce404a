/*
 * Holds one release extension as an id, a type string and a map of property values. There are no
 * Jackson annotations, so the id is read and written exactly as given.
 */
package com.torrotro.xlrelease.views;

import java.util.HashMap;
import java.util.Map;

/**
 * A release extension by id, type and property values.
 */
public class ReleaseExtensionView {
    private String id;
    private String type;
    private Map<String, Object> properties = new HashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }
}

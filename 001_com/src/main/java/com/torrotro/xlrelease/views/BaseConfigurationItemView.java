package com.torrotro.xlrelease.views;

import com.torrotro.deployit.plugin.api.reflect.Type;

import java.util.HashMap;
import java.util.Map;

/**
 * A configuration item as the views show it: id, type, title and the other property values by
 * name.
 */
public abstract class BaseConfigurationItemView {
    private String type;
    private String title;
    private Map<String, Object> properties = new HashMap<>();

    public abstract String getId();

    public abstract void setId(String id);

    /**
     * The title may be given beside the other properties as well as among them.
     */
    public Object getProperty(String name) {
        return properties.containsKey(name) || !"title".equals(name) ? properties.get(name) : title;
    }

    public Type type() {
        return Type.valueOf(type);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }
}

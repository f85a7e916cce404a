package com.torrotro.xlrelease.views;

/**
 * A shared configuration (such as a connection to a server) as the views show it; passwords are
 * masked.
 */
public class ConfigurationView extends BaseConfigurationItemView {
    private String id;

    public ConfigurationView() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}

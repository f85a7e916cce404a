package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.BaseConfiguration;

public class ConfigurationCreatedEvent extends XLReleaseEvent {
    private final BaseConfiguration configuration;

    public ConfigurationCreatedEvent(BaseConfiguration configuration) {
        this.configuration = configuration;
    }

    public BaseConfiguration configuration() {
        return configuration;
    }
}

package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.BaseConfiguration;

public class ConfigurationUpdatedEvent extends XLReleaseEvent {
    private final BaseConfiguration configuration;

    public ConfigurationUpdatedEvent(BaseConfiguration configuration) {
        this.configuration = configuration;
    }

    public BaseConfiguration configuration() {
        return configuration;
    }
}

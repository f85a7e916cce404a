package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.BaseConfiguration;

public class ConfigurationDeletedEvent extends XLReleaseEvent {
    private final BaseConfiguration configuration;

    public ConfigurationDeletedEvent(BaseConfiguration configuration) {
        this.configuration = configuration;
    }

    public BaseConfiguration configuration() {
        return configuration;
    }
}

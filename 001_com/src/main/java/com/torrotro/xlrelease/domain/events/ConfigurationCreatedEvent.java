/*
 * A bus event type whose constructor takes one base configuration object.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.BaseConfiguration;

public class ConfigurationCreatedEvent extends XLReleaseEvent {
    public ConfigurationCreatedEvent(BaseConfiguration configuration) {
    }
}

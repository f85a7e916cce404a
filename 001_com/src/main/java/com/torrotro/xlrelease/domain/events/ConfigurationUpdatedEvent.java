/*
 * A bus event type taking one base configuration object in its constructor.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.BaseConfiguration;

public class ConfigurationUpdatedEvent extends XLReleaseEvent {
    public ConfigurationUpdatedEvent(BaseConfiguration configuration) {
    }
}

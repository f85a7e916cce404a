/*
 * A bus event type built from a single base configuration object.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.BaseConfiguration;

public class ConfigurationDeletedEvent extends XLReleaseEvent {
    public ConfigurationDeletedEvent(BaseConfiguration configuration) {
    }
}

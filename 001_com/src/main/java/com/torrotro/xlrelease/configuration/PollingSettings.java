/*
 * Holds two UI polling intervals, in milliseconds, as one configuration item at the configuration
 * root that is not versioned. The class exposes only getters, so the values come from the declared
 * property defaults or from whatever fills the properties of the stored item.
 */
package com.torrotro.xlrelease.configuration;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xlrelease.domain.BaseConfiguration;

/**
 * Single stored item holding how often, in milliseconds, the UI polls task statuses and task lists.
 */
@Metadata(root = Metadata.ConfigurationItemRoot.CONFIGURATION, versioned = false)
public class PollingSettings extends BaseConfiguration {

    /**
     * Declared default 1000 ms, one status poll a second; the Integer field has no initializer, so
     * it is null until the property is filled.
     */
    @Property(defaultValue = "1000", required = false, label = "Task status polling interval (ms)")
    private Integer taskStatusInterval;

    /**
     * Declared default 5000 ms, five times the status interval.
     */
    @Property(defaultValue = "5000", required = false, label = "Task list polling interval (ms)")
    private Integer taskListInterval;

    public Integer getTaskStatusInterval() {
        return taskStatusInterval;
    }

    public Integer getTaskListInterval() {
        return taskListInterval;
    }
}

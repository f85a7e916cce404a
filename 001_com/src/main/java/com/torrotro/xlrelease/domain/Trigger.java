/*
 * Stores a trigger's optional title and enabled flag as properties of a configuration item, with
 * plain getters and setters and no other behaviour.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/**
 * Something that starts work on its own; its types come from type definition files.
 */
@Metadata(virtual = true, description = "A trigger.")
public class Trigger extends BaseConfigurationItem {
    @Property(required = false)
    private String title;
    /**
     * A primitive boolean, so a trigger whose flag was never set reads as disabled.
     */
    @Property(required = false)
    private boolean enabled;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}

/*
 * Stores an on/off switch and a text for a message shown to users, as one unversioned
 * configuration item whose two fields can be read and written through plain getters and setters.
 */
package com.torrotro.xlrelease.configuration;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xlrelease.domain.BaseConfiguration;

/**
 * Single stored item holding the message shown to every user while it is enabled.
 */
@Metadata(root = Metadata.ConfigurationItemRoot.CONFIGURATION, versioned = false)
public class SystemMessageSettings extends BaseConfiguration {
    /**
     * Fixed id of the single stored item, to load or save it by without a lookup.
     */
    public static final String SYSTEM_MESSAGE_SETTINGS_ID = "Configuration/settings/SystemMessageSettings";

    /**
     * A primitive boolean, so it reads false rather than null before the property is set.
     */
    @Property(defaultValue = "false", required = false, label = "Show the message")
    private boolean enabled;

    /**
     * No declared default, so the message can be null even while enabled is true.
     */
    @Property(required = false, label = "Message")
    private String message;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}

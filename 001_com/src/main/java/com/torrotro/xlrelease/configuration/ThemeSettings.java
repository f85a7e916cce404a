/*
 * Stored, unversioned configuration item for how the instance looks: its name, header color,
 * description and login message. The color is kept as the name of a ThemeColor constant and turned
 * into a color code on request through ThemeColors.
 */
package com.torrotro.xlrelease.configuration;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xlrelease.domain.BaseConfiguration;

@Metadata(root = Metadata.ConfigurationItemRoot.CONFIGURATION, versioned = false)
public class ThemeSettings extends BaseConfiguration {
    public static final String THEME_SETTINGS_ID = "Configuration/settings/ThemeSettings";

    @Property(required = false, label = "Instance name")
    private String headerName;

    @Property(defaultValue = "GREEN", required = false, label = "Header color")
    private String headerAccentColor = ThemeColor.GREEN.name();

    @Property(required = false, label = "Description")
    private String description;

    @Property(required = false, label = "Login message")
    private String loginMessage;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getHeaderAccentColor() {
        return headerAccentColor;
    }

    public void setHeaderAccentColor(String headerAccentColor) {
        this.headerAccentColor = headerAccentColor;
    }

    public String getHeaderName() {
        return headerName;
    }

    public void setHeaderName(String headerName) {
        this.headerName = headerName;
    }

    public String getHeaderAccentColorCode() {
        // valueOf is exact and case-sensitive: a stored "green" throws IllegalArgumentException,
        // and a null color throws NullPointerException.
        return ThemeColors.colorCode(ThemeColor.valueOf(headerAccentColor));
    }

    public String getLoginMessage() {
        return loginMessage;
    }

    public void setLoginMessage(String loginMessage) {
        this.loginMessage = loginMessage;
    }
}

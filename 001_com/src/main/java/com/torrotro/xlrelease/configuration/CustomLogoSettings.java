/*
 * Holds the custom logo as one configuration item under the configuration root, with a fixed id.
 * The item stores the image's content type and its bytes as a Base64 string.
 */
package com.torrotro.xlrelease.configuration;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xlrelease.domain.BaseConfiguration;

/**
 * Single stored item holding the logo shown in the header: its content type and its bytes in Base64.
 */
@Metadata(root = Metadata.ConfigurationItemRoot.CONFIGURATION, versioned = false)
public class CustomLogoSettings extends BaseConfiguration {
    /**
     * Fixed id under which the single logo item is stored and looked up.
     */
    public static final String CUSTOM_LOGO_SETTINGS_ID = "Configuration/settings/CustomLogoSettings";

    @Property(required = false, label = "Content type")
    private String contentType;

    /**
     * Hidden, so the Base64 string is stored but not shown as an editable property.
     */
    @Property(required = false, hidden = true, label = "Content (Base64)")
    private String content;

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}

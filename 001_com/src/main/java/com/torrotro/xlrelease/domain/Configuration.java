package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;

/**
 * A shared configuration, such as the connection to a server that plug-in tasks use. Its types
 * come from type definition files.
 */
@Metadata(virtual = true, description = "A configuration shared by tasks.")
public class Configuration extends BaseConfiguration {
    @Property(required = false)
    private String title;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}

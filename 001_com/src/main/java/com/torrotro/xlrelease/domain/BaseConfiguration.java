package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/**
 * A stored configuration item: a setting of the server, or a configuration shared by the tasks of
 * a folder (global when it has no folder).
 */
@Metadata(virtual = true)
public class BaseConfiguration extends BaseConfigurationItem {
    @Property(required = false, hidden = true)
    private String folderId;

    public String getFolderId() {
        return folderId;
    }

    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }
}

/*
 * Base of the facet types, including ConfigurationFacet and TaskReportingRecord; its one stored
 * property, targetId, is optional and holds the id of the item the facet belongs to.
 */
package com.torrotro.xlrelease.domain.facet;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/**
 * Information attached to a task, the target.
 */
@Metadata(virtual = true)
public class Facet extends BaseConfigurationItem {
    @Property(required = false)
    private String targetId;

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }
}

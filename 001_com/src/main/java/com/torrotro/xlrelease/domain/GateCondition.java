/*
 * Holds one checkbox item of a gate, a title and whether it has been checked; a gate task can be
 * completed only once every one of its conditions reports checked.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/**
 * A condition of a gate that a person checks.
 */
@Metadata(description = "A condition of a gate.")
public class GateCondition extends BaseConfigurationItem {
    @Property(required = false)
    private String title;
    /**
     * Starts false; GateTask.isCompletable reads it through isChecked.
     */
    @Property(required = false)
    private boolean checked;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}

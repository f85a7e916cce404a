/*
 * Moves a gate condition between the domain GateCondition and JSON in both directions. The copying
 * constructor reads id, title and checked from a condition, and toCondition builds a new
 * GateCondition from the same three values.
 */
package com.torrotro.xlrelease.views;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.torrotro.deployit.plumbing.id.DomainIdDeserializer;
import com.torrotro.deployit.plumbing.id.DomainIdSerializer;
import com.torrotro.xlrelease.domain.GateCondition;

/**
 * A condition of a gate: its title and whether it is checked.
 */
public class GateConditionView {
    @JsonSerialize(using = DomainIdSerializer.class)
    @JsonDeserialize(using = DomainIdDeserializer.class)
    private String id;
    private String title;
    private boolean checked;

    public GateConditionView() {
    }

    public GateConditionView(GateCondition condition) {
        this.id = condition.getId();
        this.title = condition.getTitle();
        this.checked = condition.isChecked();
    }

    /**
     * Each call returns a fresh GateCondition, so changing it leaves this view alone; any
     * GateCondition field other than these three keeps whatever a new instance has.
     */
    public GateCondition toCondition() {
        GateCondition condition = new GateCondition();
        condition.setId(id);
        condition.setTitle(title);
        condition.setChecked(checked);
        return condition;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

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

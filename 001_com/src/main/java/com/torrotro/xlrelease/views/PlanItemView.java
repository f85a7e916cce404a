/*
 * Base view for releases, phases and tasks, built from a PlanItem or read from JSON by the empty
 * constructor and the setters.
 */
package com.torrotro.xlrelease.views;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.torrotro.deployit.plumbing.id.DomainIdDeserializer;
import com.torrotro.deployit.plumbing.id.DomainIdSerializer;
import com.torrotro.xlrelease.domain.PlanItem;

/**
 * A release, phase or task by id (in view form), type and title.
 */
public class PlanItemView {
    /**
     * Jackson writes the id through DomainIdSerializer and reads it through DomainIdDeserializer.
     */
    @JsonSerialize(using = DomainIdSerializer.class)
    @JsonDeserialize(using = DomainIdDeserializer.class)
    private String id;
    private String type;
    private String title;

    public PlanItemView() {
    }

    public PlanItemView(PlanItem item) {
        this.id = item.getId();
        // The type is stored as the string form of the item's type, so the view holds no Type
        // object.
        this.type = item.getType().toString();
        this.title = item.getTitle();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}

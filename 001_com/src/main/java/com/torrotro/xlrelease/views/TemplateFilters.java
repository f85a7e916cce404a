package com.torrotro.xlrelease.views;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.torrotro.deployit.plumbing.id.DomainIdDeserializer;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters of a template search: part of the title, tags that all must be present, and the folder.
 */
public class TemplateFilters {
    private String title;
    private List<String> tags = new ArrayList<>();
    @JsonDeserialize(using = DomainIdDeserializer.class)
    private String parentId;

    public TemplateFilters() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }
}

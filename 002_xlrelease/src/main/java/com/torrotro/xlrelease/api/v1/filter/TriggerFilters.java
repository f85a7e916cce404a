package com.torrotro.xlrelease.api.v1.filter;

import com.torrotro.xlplatform.documentation.PublicApiRef;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.QueryParam;

/**
 * Filters of a trigger search, each left out when empty: the folder (with the folders below it), the template, part of
 * the title, the trigger types and whether the trigger is enabled.
 */
@PublicApiRef
public class TriggerFilters {
    @QueryParam("folderId")
    private String folderId;
    @QueryParam("templateId")
    private String templateId;
    @QueryParam("title")
    private String title;
    @QueryParam("triggerType")
    private List<String> triggerTypes = new ArrayList<>();
    @QueryParam("enabled")
    private Boolean enabled;

    public String getFolderId() {
        return folderId;
    }

    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<String> getTriggerTypes() {
        return triggerTypes;
    }

    public void setTriggerTypes(List<String> triggerTypes) {
        this.triggerTypes = triggerTypes == null ? new ArrayList<>() : triggerTypes;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }
}

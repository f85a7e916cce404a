package com.torrotro.xlrelease.api.v1.forms;

import com.torrotro.xlplatform.documentation.PublicApiRef;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Request body for creating a release from a template: its title, optional folder, variable values
 * by key (with or without "${...}"), optional scheduled start and whether it starts by itself.
 */
@PublicApiRef
public class CreateRelease {
    private String releaseTitle;
    private String folderId;
    private Map<String, Object> variables = new HashMap<>();
    private Date scheduledStartDate;
    private boolean autoStart;
    private String startedFromTaskId;

    public CreateRelease() {
    }

    public CreateRelease(String releaseTitle, String folderId, Map<String, Object> variables) {
        this.releaseTitle = releaseTitle;
        this.folderId = folderId;
        if (variables != null) {
            this.variables.putAll(variables);
        }
    }

    /**
     * Password variable values are given apart from the others; both end up among the variables.
     */
    public CreateRelease(String releaseTitle, String folderId, Map<String, String> variables, Map<String, String> releasePasswordVariables) {
        this.releaseTitle = releaseTitle;
        this.folderId = folderId;
        if (variables != null) {
            this.variables.putAll(variables);
        }
        if (releasePasswordVariables != null) {
            this.variables.putAll(releasePasswordVariables);
        }
    }

    public String getReleaseTitle() {
        return releaseTitle;
    }

    public void setReleaseTitle(String releaseTitle) {
        this.releaseTitle = releaseTitle;
    }

    public String getFolderId() {
        return folderId;
    }

    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    public Map<String, Object> getVariables() {
        return variables;
    }

    public void setVariables(Map<String, Object> variables) {
        this.variables = variables == null ? new HashMap<>() : variables;
    }

    /**
     * Password values sent apart are merged into the variables.
     */
    public void setReleasePasswordVariables(Map<String, String> releasePasswordVariables) {
        if (releasePasswordVariables != null) {
            this.variables.putAll(releasePasswordVariables);
        }
    }

    public Date getScheduledStartDate() {
        return scheduledStartDate;
    }

    public void setScheduledStartDate(Date scheduledStartDate) {
        this.scheduledStartDate = scheduledStartDate;
    }

    public boolean getAutoStart() {
        return autoStart;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public String getStartedFromTaskId() {
        return startedFromTaskId;
    }

    public void setStartedFromTaskId(String startedFromTaskId) {
        this.startedFromTaskId = startedFromTaskId;
    }
}

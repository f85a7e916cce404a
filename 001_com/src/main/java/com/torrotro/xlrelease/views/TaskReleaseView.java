/*
 * Captures, in its constructor, a task's id together with the id, title, status and template state
 * of a release. The fields are then fixed, and the class has getters only.
 */
package com.torrotro.xlrelease.views;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.torrotro.deployit.plumbing.id.DomainIdSerializer;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;

/**
 * The release a task is in, by id, title and status.
 */
public class TaskReleaseView {
    @JsonSerialize(using = DomainIdSerializer.class)
    private String taskId;
    /**
     * Jackson writes both ids through DomainIdSerializer.
     */
    @JsonSerialize(using = DomainIdSerializer.class)
    private String releaseId;
    private String releaseTitle;
    private ReleaseStatus releaseStatus;
    private boolean template;

    /**
     * The release is taken as given and nothing here checks that the task belongs to it, so the
     * caller must pass the task's own release.
     */
    public TaskReleaseView(Task task, Release release) {
        this.taskId = task.getId();
        this.releaseId = release.getId();
        this.releaseTitle = release.getTitle();
        this.releaseStatus = release.getStatus();
        this.template = release.isTemplate();
    }

    public String getTaskId() {
        return taskId;
    }

    public String getReleaseId() {
        return releaseId;
    }

    public String getReleaseTitle() {
        return releaseTitle;
    }

    public ReleaseStatus getReleaseStatus() {
        return releaseStatus;
    }

    public boolean isTemplate() {
        return template;
    }
}

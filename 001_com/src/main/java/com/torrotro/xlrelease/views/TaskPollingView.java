/*
 * A small bean holding only a task's id, status and status line, filled through setters; all three
 * start null.
 */
package com.torrotro.xlrelease.views;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.torrotro.deployit.plumbing.id.DomainIdSerializer;
import com.torrotro.xlrelease.domain.status.TaskStatus;

/**
 * The status and status line of a task, as polling asks for them.
 */
public class TaskPollingView {
    /**
     * Jackson writes the id through DomainIdSerializer, as the other views here do.
     */
    @JsonSerialize(using = DomainIdSerializer.class)
    private String id;
    private TaskStatus status;
    private String statusLine;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public TaskStatus getStatus() {
        return status;
    }

    public void setStatus(TaskStatus status) {
        this.status = status;
    }

    public String getStatusLine() {
        return statusLine;
    }

    /**
     * Stored as given; null leaves the status line unset in the view.
     */
    public void setStatusLine(String statusLine) {
        this.statusLine = statusLine;
    }
}

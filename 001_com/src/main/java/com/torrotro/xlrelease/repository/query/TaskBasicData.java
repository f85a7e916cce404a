/*
 * An immutable holder of three values that the constructor sets once and accessors named like the
 * fields return, without get prefixes; no value is checked, so any of them may be null.
 */
package com.torrotro.xlrelease.repository.query;

import com.torrotro.xlrelease.domain.status.TaskStatus;

/**
 * What polling shows of a task: its id, status and status line.
 */
public class TaskBasicData {

    private final String taskId;
    private final TaskStatus status;
    private final String statusLine;

    public TaskBasicData(String taskId, TaskStatus status, String statusLine) {
        this.taskId = taskId;
        this.status = status;
        this.statusLine = statusLine;
    }

    public String taskId() {
        return taskId;
    }

    public TaskStatus status() {
        return status;
    }

    public String statusLine() {
        return statusLine;
    }
}

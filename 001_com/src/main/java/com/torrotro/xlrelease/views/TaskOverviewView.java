package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.domain.status.TaskStatus;

/**
 * A task in a release overview: its plan item fields and status.
 */
public class TaskOverviewView extends PlanItemFullView {
    private TaskStatus status;

    public TaskOverviewView() {
    }

    public TaskStatus getStatus() {
        return status;
    }

    public void setStatus(TaskStatus status) {
        this.status = status;
    }
}

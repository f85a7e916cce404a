package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Task;

public class TaskDeletedEvent extends XLReleaseEvent {
    private final Task task;

    public TaskDeletedEvent(Task task) {
        this.task = task;
    }

    public Task task() {
        return task;
    }
}

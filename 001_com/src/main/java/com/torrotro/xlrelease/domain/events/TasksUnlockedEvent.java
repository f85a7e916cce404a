package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Task;

import java.util.List;

public class TasksUnlockedEvent extends XLReleaseEvent {
    private final String releaseId;
    private final List<Task> tasks;

    public TasksUnlockedEvent(String releaseId, List<Task> tasks) {
        this.releaseId = releaseId;
        this.tasks = tasks;
    }

    public String releaseId() {
        return releaseId;
    }

    public List<Task> tasks() {
        return tasks;
    }
}

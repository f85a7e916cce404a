package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Task;

public class TaskMovedEvent extends XLReleaseEvent {
    private final Task task;
    private final Integer originIndex;
    private final Integer targetIndex;
    private final String movedTaskId;
    private final String originContainerId;
    private final String targetContainerId;

    public TaskMovedEvent(Task task, Integer originIndex, Integer targetIndex, String movedTaskId, String originContainerId, String targetContainerId) {
        this.task = task;
        this.originIndex = originIndex;
        this.targetIndex = targetIndex;
        this.movedTaskId = movedTaskId;
        this.originContainerId = originContainerId;
        this.targetContainerId = targetContainerId;
    }

    public Task task() {
        return task;
    }

    public Integer originIndex() {
        return originIndex;
    }

    public Integer targetIndex() {
        return targetIndex;
    }

    public String movedTaskId() {
        return movedTaskId;
    }

    public String originContainerId() {
        return originContainerId;
    }

    public String targetContainerId() {
        return targetContainerId;
    }
}

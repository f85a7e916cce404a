package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Task;

public class TaskUpdatedEvent extends XLReleaseEvent {
    private final Task original;
    private final Task updated;

    public TaskUpdatedEvent(Task original, Task updated) {
        this.original = original;
        this.updated = updated;
    }

    public Task original() {
        return original;
    }

    public Task updated() {
        return updated;
    }
}

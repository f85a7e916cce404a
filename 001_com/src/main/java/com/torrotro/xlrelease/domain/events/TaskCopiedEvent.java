/*
 * Event for a copied task; it keeps the task and returns it from task(), as
 * TaskCreatedOrTypeChangedEvent requires.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Task;

public class TaskCopiedEvent extends XLReleaseEvent implements TaskCreatedOrTypeChangedEvent {
    private final Task task;

    public TaskCopiedEvent(Task task) {
        this.task = task;
    }

    public Task task() {
        return task;
    }
}

package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Comment;
import com.torrotro.xlrelease.domain.Task;

public class CommentUpdatedEvent extends XLReleaseEvent {
    private final Task task;
    private final Comment original;
    private final Comment updated;

    public CommentUpdatedEvent(Task task, Comment original, Comment updated) {
        this.task = task;
        this.original = original;
        this.updated = updated;
    }

    public Task task() {
        return task;
    }

    public Comment original() {
        return original;
    }

    public Comment updated() {
        return updated;
    }
}

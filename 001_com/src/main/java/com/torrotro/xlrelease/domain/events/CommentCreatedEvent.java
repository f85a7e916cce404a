package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Comment;
import com.torrotro.xlrelease.domain.Task;

public class CommentCreatedEvent extends XLReleaseEvent {
    private final Task task;
    private final Comment comment;
    private final String author;
    private final boolean shouldNotify;

    public CommentCreatedEvent(Task task, Comment comment, String author, boolean shouldNotify) {
        this.task = task;
        this.comment = comment;
        this.author = author;
        this.shouldNotify = shouldNotify;
    }

    public Task task() {
        return task;
    }

    public Comment comment() {
        return comment;
    }

    public String author() {
        return author;
    }

    public boolean shouldNotify() {
        return shouldNotify;
    }
}

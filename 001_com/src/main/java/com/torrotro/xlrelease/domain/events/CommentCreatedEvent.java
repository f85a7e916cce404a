/*
 * A bus event built from a task, a comment, an author and a notify flag.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Comment;
import com.torrotro.xlrelease.domain.Task;

public class CommentCreatedEvent extends XLReleaseEvent {
    public CommentCreatedEvent(Task task, Comment comment, String author, boolean shouldNotify) {
    }
}

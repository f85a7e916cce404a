/*
 * A bus event type whose constructor takes a task and a comment.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Comment;
import com.torrotro.xlrelease.domain.Task;

public class CommentDeletedEvent extends XLReleaseEvent {
    public CommentDeletedEvent(Task task, Comment comment) {
    }
}

/*
 * A bus event built from a task plus the original and updated comment.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Comment;
import com.torrotro.xlrelease.domain.Task;

public class CommentUpdatedEvent extends XLReleaseEvent {
    public CommentUpdatedEvent(Task task, Comment original, Comment updated) {
    }
}

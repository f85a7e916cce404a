/*
 * Event for a deleted task, built from that task.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Task;

public class TaskDeletedEvent extends XLReleaseEvent {
    public TaskDeletedEvent(Task task) {
    }
}

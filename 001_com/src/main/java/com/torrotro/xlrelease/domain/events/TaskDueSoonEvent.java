/*
 * Event for a task that is due soon, built from that task.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Task;

public class TaskDueSoonEvent extends XLReleaseEvent {
    public TaskDueSoonEvent(Task task) {
    }
}

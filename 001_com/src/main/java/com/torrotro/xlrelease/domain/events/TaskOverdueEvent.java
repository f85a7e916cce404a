/*
 * Event for an overdue task, built from that task.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Task;

public class TaskOverdueEvent extends XLReleaseEvent {
    public TaskOverdueEvent(Task task) {
    }
}

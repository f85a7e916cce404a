/*
 * Event for an updated task, built from its original and updated forms.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Task;

public class TaskUpdatedEvent extends XLReleaseEvent {
    public TaskUpdatedEvent(Task original, Task updated) {
    }
}

/*
 * Event for a moved task, with its origin and target index, the moved task's id and both container
 * ids.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Task;

public class TaskMovedEvent extends XLReleaseEvent {
    public TaskMovedEvent(Task task, Integer originIndex, Integer targetIndex, String movedTaskId, String originContainerId, String targetContainerId) {
    }
}

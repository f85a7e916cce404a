/*
 * Event for tasks locked within one release, given by its id.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Task;

import java.util.List;

public class TasksLockedEvent extends XLReleaseEvent {
    public TasksLockedEvent(String releaseId, List<Task> tasks) {
    }
}

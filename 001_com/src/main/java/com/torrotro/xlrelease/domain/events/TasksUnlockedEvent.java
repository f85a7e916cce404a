/*
 * Event for tasks unlocked within one release, given by its id.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Task;

import java.util.List;

public class TasksUnlockedEvent extends XLReleaseEvent {
    public TasksUnlockedEvent(String releaseId, List<Task> tasks) {
    }
}

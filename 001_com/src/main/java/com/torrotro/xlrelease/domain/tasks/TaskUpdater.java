/*
 * Applies a new task's values onto the current one of a given class, steered by directives,
 * returning the changes.
 */
package com.torrotro.xlrelease.domain.tasks;

import com.torrotro.xlrelease.domain.Changes;
import com.torrotro.xlrelease.domain.Task;

import java.util.Set;

public interface TaskUpdater {

	Class<? extends Task> getTaskClass();

	Changes update(Task currentTask, Task newTask, Set<TaskUpdateDirective> updateDirectives);
}

/*
 * Checks a proposed task update by comparing the current task with the new one.
 */
package com.torrotro.xlrelease.domain.tasks;

import com.torrotro.xlrelease.domain.Task;

public interface TaskUpdateValidator {

    void checkTask(Task currentTask, Task newTask);
}

package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlrelease.domain.status.TaskStatus;

import java.util.List;
import java.util.function.Supplier;

/**
 * What holds tasks: a phase or a task group. It decides which of its tasks run next.
 */
public interface TaskContainer extends ConfigurationItem {

    List<Task> getTasks();

    Release getRelease();

    default void addTask(Task task, Integer position) {
        getTasks().add(position, task);
    }

    /**
     * Starts the tasks whose turn has come; once all tasks are done, completes the container and
     * moves its own container on.
     */
    Changes startNextTask();

    /**
     * Runs the tasks one after the other: tasks done in advance are settled when their turn comes,
     * the first planned one is started, and nothing happens while one is still active.
     */
    static Changes startInSequence(List<Task> tasks, Supplier<Changes> whenAllDone) {
        Changes changes = new Changes();
        for (Task task : tasks) {
            if (task.getStatus().isDone()) {
                changes.addAll(task.settleDoneInAdvance());
            } else if (task.getStatus() == TaskStatus.PLANNED) {
                changes.addAll(task.start());
                return changes;
            } else {
                return changes;
            }
        }
        changes.addAll(whenAllDone.get());
        return changes;
    }
}

package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xlrelease.domain.status.TaskStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * A task made of tasks. It runs while its tasks run and completes when they are all done.
 */
@Metadata(virtual = true, description = "A task that groups other tasks.")
public abstract class TaskGroup extends Task implements TaskContainer {
    @Property(asContainment = true, required = false)
    protected List<Task> tasks = new ArrayList<>();

    @Override
    public List<Task> getTasks() {
        return tasks;
    }

    @Override
    public List<Task> getAllTasks() {
        List<Task> all = new ArrayList<>();
        all.add(this);
        tasks.forEach(task -> all.addAll(task.getAllTasks()));
        return all;
    }

    /** A group that has failed can be retried or skipped as a whole. */
    public boolean isSkippableOrRetriable() {
        return isFailed();
    }

    @Override
    Changes execute() {
        Changes changes = runScript(TaskStatus.IN_PROGRESS);
        changes.addAll(startNextTask());
        return changes;
    }

    /** Once all its tasks are done the group completes and its container moves on. */
    Changes complete() {
        if (!isActive()) {
            return new Changes();
        }
        markEnded();
        Changes changes = changeStatus(TaskStatus.COMPLETED);
        changes.addAll(getContainer().startNextTask());
        return changes;
    }

    /** Skipping the group skips what is left of it; completing it needs all its tasks done. */
    @Override
    public Changes markAsDone(String taskId, TaskStatus targetStatus) {
        Changes changes = new Changes();
        if (targetStatus == TaskStatus.SKIPPED) {
            for (Task task : tasks) {
                if (task.isActive() || task.isPlanned()) {
                    changes.addAll(task.isPlanned() ? task.changeStatus(TaskStatus.SKIPPED) : task.markAsDone(task.getId(), TaskStatus.SKIPPED));
                }
            }
        }
        changes.addAll(super.markAsDone(taskId, targetStatus));
        return changes;
    }

    /** Retrying the group retries its failed tasks. */
    @Override
    Changes retry() {
        Changes changes = changeStatus(TaskStatus.IN_PROGRESS);
        for (Task task : tasks) {
            if (task.isFailed() || task.getStatus() == TaskStatus.FAILING) {
                changes.addAll(task.retry());
            }
        }
        return changes;
    }

    @Override
    void abort(Changes changes) {
        tasks.forEach(task -> task.abort(changes));
        super.abort(changes);
    }

    @Override
    public void resetToPlanned() {
        super.resetToPlanned();
        tasks.forEach(Task::resetToPlanned);
    }

    /** Sets the group FAILING or FAILED while a task in it has failed, IN_PROGRESS otherwise. */
    void refreshFlowStatus(Changes changes) {
        if (status.isOneOf(TaskStatus.IN_PROGRESS, TaskStatus.FAILING, TaskStatus.FAILED)) {
            TaskStatus flowStatus = TaskStatus.valueOf(Phase.flowStatusOf(tasks, changes));
            if (flowStatus != status) {
                changes.addAll(changeStatus(flowStatus));
            }
        }
    }
}

package com.torrotro.xlrelease.builder;

import com.torrotro.xlrelease.domain.ParallelGroup;
import com.torrotro.xlrelease.domain.SequentialGroup;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.TaskGroup;

import java.util.Arrays;

/**
 * Builds tasks of the built-in types.
 */
public class TaskBuilder<T extends Task> {
    protected final T task;

    protected TaskBuilder(T task) {
        this.task = task;
    }

    public static TaskBuilder<Task> newTask() {
        return new TaskBuilder<>(new Task());
    }

    public static TaskBuilder<ParallelGroup> newParallelGroup() {
        return new TaskBuilder<>(new ParallelGroup());
    }

    public static TaskBuilder<SequentialGroup> newSequentialGroup() {
        return new TaskBuilder<>(new SequentialGroup());
    }

    public static CustomScriptTaskBuilder newCustomScript(String scriptType) {
        return new CustomScriptTaskBuilder(scriptType);
    }

    public static CreateReleaseTaskBuilder newCreateReleaseTask() {
        return new CreateReleaseTaskBuilder();
    }

    public static NotificationTaskBuilder newNotificationTask() {
        return new NotificationTaskBuilder();
    }

    public TaskBuilder<T> withId(String id) {
        task.setId(id);
        return this;
    }

    public TaskBuilder<T> withTitle(String title) {
        task.setTitle(title);
        return this;
    }

    public TaskBuilder<T> withOwner(String owner) {
        task.setOwner(owner);
        return this;
    }

    /** The tasks of a group, which becomes their container. */
    public TaskBuilder<T> withTasks(Task... tasks) {
        Arrays.stream(tasks).forEach(child -> {
            ((TaskGroup) task).getTasks().add(child);
            child.setContainer((TaskGroup) task);
        });
        return this;
    }

    public T build() {
        return task;
    }
}

/*
 * Is the generic base for task builders and holds factory methods for the built-in task builders.
 */
package com.torrotro.xlrelease.builder;

import com.torrotro.xlrelease.domain.Task;

/**
 * Builds tasks of the built-in types.
 */
public class TaskBuilder<T extends Task> {
    /**
     * Created by the subclass constructor and mutated by every with call. build returns this
     * instance itself.
     */
    protected final T task;

    protected TaskBuilder(T task) {
        this.task = task;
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

    /**
     * Returns TaskBuilder<T>, so in a chain the subtype setters must come before withId.
     */
    public TaskBuilder<T> withId(String id) {
        task.setId(id);
        return this;
    }

    public T build() {
        return task;
    }
}

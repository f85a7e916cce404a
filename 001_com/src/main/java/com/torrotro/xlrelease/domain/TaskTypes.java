/*
 * Lists the task types built into the server as platform Type values, for callers that need the
 * default set.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.reflect.Type;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The task types that come with the server.
 */
public final class TaskTypes {

    /**
     * A private constructor, so the class is used only through its static method.
     */
    private TaskTypes() {
    }

    /**
     * Maps each class to its Type with Type.valueOf and returns a new list on each call, in the
     * order shown.
     */
    public static List<Type> getDefaultTaskTypes() {
        return Stream.of(Task.class, ScriptTask.class, GateTask.class, UserInputTask.class, NotificationTask.class, CreateReleaseTask.class,
                ParallelGroup.class, SequentialGroup.class).map(Type::valueOf).collect(Collectors.toList());
    }
}

package com.torrotro.xlrelease.service;

import com.torrotro.xlrelease.domain.CustomScriptTask;

import java.util.function.Consumer;

/**
 * The post-action that runs a custom script task again, for the next script that its last run
 * asked for.
 */
public class ExecuteNextCustomScriptPath implements Consumer<ExecutionServiceVisitor> {
    private final CustomScriptTask task;

    public ExecuteNextCustomScriptPath(CustomScriptTask task) {
        this.task = task;
    }

    @Override
    public void accept(ExecutionServiceVisitor visitor) {
        visitor.executeTask(task);
    }
}

package com.torrotro.xlrelease.events;

import com.torrotro.xlrelease.domain.variables.Variable;

/**
 * Made by the script of the task with the given id.
 */
public class FolderVariableDeleteOperation extends VariableDeleteOperation {
    private final String taskId;

    public FolderVariableDeleteOperation(Variable variable, String taskId) {
        super(variable);
        this.taskId = taskId;
    }

    public String taskId() {
        return taskId;
    }
}

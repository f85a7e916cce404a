package com.torrotro.xlrelease.events;

import com.torrotro.xlrelease.domain.variables.Variable;

/**
 * Made by the script of the task with the given id.
 */
public class FolderVariableDeleteOperation extends VariableDeleteOperation {
    public FolderVariableDeleteOperation(Variable variable, String taskId) {
        super(variable);
    }
}

package com.torrotro.xlrelease.events;

import com.torrotro.xlrelease.domain.variables.Variable;

/**
 * Made by the script of the task with the given id.
 */
public class FolderVariableUpdateOperation extends VariableUpdateOperation {
    public FolderVariableUpdateOperation(Variable original, Variable updated, String taskId) {
        super(original, updated);
    }
}

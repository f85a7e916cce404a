package com.torrotro.xlrelease.events;

import com.torrotro.xlrelease.domain.variables.Variable;

/**
 * Made by the script of the task with the given id.
 */
public class GlobalVariableUpdateOperation extends VariableUpdateOperation {
    public GlobalVariableUpdateOperation(Variable original, Variable updated, String taskId) {
        super(original, updated);
    }
}

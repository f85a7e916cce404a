package com.torrotro.xlrelease.events;

import com.torrotro.xlrelease.domain.variables.Variable;

/**
 * Made by the script of the task with the given id.
 */
public class GlobalVariableCreateOperation extends VariableCreateOperation {
    public GlobalVariableCreateOperation(Variable variable, String taskId) {
        super(variable);
    }
}

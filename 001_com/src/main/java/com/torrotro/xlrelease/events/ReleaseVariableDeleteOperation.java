/*
 * A VariableDeleteOperation made from the variable alone, with no task id.
 */
package com.torrotro.xlrelease.events;

import com.torrotro.xlrelease.domain.variables.Variable;

public class ReleaseVariableDeleteOperation extends VariableDeleteOperation {
    public ReleaseVariableDeleteOperation(Variable variable) {
        super(variable);
    }
}

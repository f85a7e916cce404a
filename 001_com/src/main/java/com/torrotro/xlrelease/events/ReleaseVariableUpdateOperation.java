/*
 * A VariableUpdateOperation made from the original and updated variable alone, with no task id.
 */
package com.torrotro.xlrelease.events;

import com.torrotro.xlrelease.domain.variables.Variable;

public class ReleaseVariableUpdateOperation extends VariableUpdateOperation {
    public ReleaseVariableUpdateOperation(Variable original, Variable updated) {
        super(original, updated);
    }
}

/*
 * A VariableCreateOperation made from the variable alone, with no task id.
 */
package com.torrotro.xlrelease.events;

import com.torrotro.xlrelease.domain.variables.Variable;

public class ReleaseVariableCreateOperation extends VariableCreateOperation {
    public ReleaseVariableCreateOperation(Variable variable) {
        super(variable);
    }
}

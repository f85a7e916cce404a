package com.torrotro.xlrelease.events;

import com.torrotro.xlrelease.domain.events.XLReleaseEvent;
import com.torrotro.xlrelease.domain.variables.Variable;

public abstract class VariableCreateOperation extends XLReleaseEvent {
    private final Variable variable;

    protected VariableCreateOperation(Variable variable) {
        this.variable = variable;
    }

    public Variable variable() {
        return variable;
    }
}

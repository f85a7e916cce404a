package com.torrotro.xlrelease.events;

import com.torrotro.xlrelease.domain.events.XLReleaseEvent;
import com.torrotro.xlrelease.domain.variables.Variable;

public abstract class VariableDeleteOperation extends XLReleaseEvent {
    private final Variable variable;

    protected VariableDeleteOperation(Variable variable) {
        this.variable = variable;
    }

    public Variable variable() {
        return variable;
    }
}

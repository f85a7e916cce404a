package com.torrotro.xlrelease.events;

import com.torrotro.xlrelease.domain.events.XLReleaseEvent;
import com.torrotro.xlrelease.domain.variables.Variable;

public abstract class VariableUpdateOperation extends XLReleaseEvent {
    private final Variable original;
    private final Variable updated;

    protected VariableUpdateOperation(Variable original, Variable updated) {
        this.original = original;
        this.updated = updated;
    }

    public Variable original() {
        return original;
    }

    public Variable updated() {
        return updated;
    }
}

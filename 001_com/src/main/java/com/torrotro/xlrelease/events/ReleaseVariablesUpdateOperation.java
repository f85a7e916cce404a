package com.torrotro.xlrelease.events;

import com.torrotro.xlrelease.domain.events.XLReleaseEvent;
import com.torrotro.xlrelease.domain.variables.Variable;

import java.util.List;

/**
 * The release variables before and after a script task wrote its output into them.
 */
public class ReleaseVariablesUpdateOperation extends XLReleaseEvent {
    private final List<Variable> original;
    private final Iterable<Variable> updated;
    private final boolean fromScript;

    public ReleaseVariablesUpdateOperation(List<Variable> original, Iterable<Variable> updated, boolean fromScript) {
        this.original = original;
        this.updated = updated;
        this.fromScript = fromScript;
    }

    public List<Variable> original() {
        return original;
    }

    public Iterable<Variable> updated() {
        return updated;
    }

    public boolean fromScript() {
        return fromScript;
    }
}

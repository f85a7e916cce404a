package com.torrotro.xlrelease.events;

import com.torrotro.xlrelease.domain.events.XLReleaseEvent;
import com.torrotro.xlrelease.domain.variables.Variable;

import java.util.List;

/**
 * The release variables before and after a script task wrote its output into them.
 */
public class ReleaseVariablesUpdateOperation extends XLReleaseEvent {
    public ReleaseVariablesUpdateOperation(List<Variable> original, Iterable<Variable> updated, boolean fromScript) {
    }
}

/*
 * Base event of the variable delete operations; subclasses pass it the variable concerned.
 */
package com.torrotro.xlrelease.events;

import com.torrotro.xlrelease.domain.events.XLReleaseEvent;
import com.torrotro.xlrelease.domain.variables.Variable;

public abstract class VariableDeleteOperation extends XLReleaseEvent {
    protected VariableDeleteOperation(Variable variable) {
    }
}

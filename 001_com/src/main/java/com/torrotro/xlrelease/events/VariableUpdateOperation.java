/*
 * Base event of the variable update operations; subclasses pass it the original and updated
 * variable.
 */
package com.torrotro.xlrelease.events;

import com.torrotro.xlrelease.domain.events.XLReleaseEvent;
import com.torrotro.xlrelease.domain.variables.Variable;

public abstract class VariableUpdateOperation extends XLReleaseEvent {
    protected VariableUpdateOperation(Variable original, Variable updated) {
    }
}

/*
 * A bus event type whose constructor takes a gate task and a gate condition.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.GateCondition;
import com.torrotro.xlrelease.domain.GateTask;

public class GateConditionDeletedEvent extends XLReleaseEvent {
    public GateConditionDeletedEvent(GateTask gate, GateCondition condition) {
    }
}

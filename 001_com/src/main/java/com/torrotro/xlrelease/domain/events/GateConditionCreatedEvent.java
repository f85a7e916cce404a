/*
 * A bus event type built from a gate task and a gate condition.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.GateCondition;
import com.torrotro.xlrelease.domain.GateTask;

public class GateConditionCreatedEvent extends XLReleaseEvent {
    public GateConditionCreatedEvent(GateTask gate, GateCondition condition) {
    }
}

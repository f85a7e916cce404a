/*
 * A bus event built from a gate task plus the original and updated condition.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.GateCondition;
import com.torrotro.xlrelease.domain.GateTask;

public class GateConditionUpdatedEvent extends XLReleaseEvent {
    public GateConditionUpdatedEvent(GateTask gate, GateCondition original, GateCondition updated) {
    }
}

package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.GateCondition;
import com.torrotro.xlrelease.domain.GateTask;

public class GateConditionDeletedEvent extends XLReleaseEvent {
    private final GateTask gate;
    private final GateCondition condition;

    public GateConditionDeletedEvent(GateTask gate, GateCondition condition) {
        this.gate = gate;
        this.condition = condition;
    }

    public GateTask gate() {
        return gate;
    }

    public GateCondition condition() {
        return condition;
    }
}

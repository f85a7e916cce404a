package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.GateCondition;
import com.torrotro.xlrelease.domain.GateTask;

public class GateConditionUpdatedEvent extends XLReleaseEvent {
    private final GateTask gate;
    private final GateCondition original;
    private final GateCondition updated;

    public GateConditionUpdatedEvent(GateTask gate, GateCondition original, GateCondition updated) {
        this.gate = gate;
        this.original = original;
        this.updated = updated;
    }

    public GateTask gate() {
        return gate;
    }

    public GateCondition original() {
        return original;
    }

    public GateCondition updated() {
        return updated;
    }
}

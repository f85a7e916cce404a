package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Phase;

public class PhaseDuplicatedEvent extends XLReleaseEvent {
    private final Phase phase;

    public PhaseDuplicatedEvent(Phase phase) {
        this.phase = phase;
    }

    public Phase phase() {
        return phase;
    }
}

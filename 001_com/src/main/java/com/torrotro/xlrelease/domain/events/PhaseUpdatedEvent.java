package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Phase;

public class PhaseUpdatedEvent extends XLReleaseEvent {
    private final Phase original;
    private final Phase updated;

    public PhaseUpdatedEvent(Phase original, Phase updated) {
        this.original = original;
        this.updated = updated;
    }

    public Phase original() {
        return original;
    }

    public Phase updated() {
        return updated;
    }
}

package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Phase;

public class PhaseMovedEvent extends XLReleaseEvent {
    private final Phase phase;
    private final Integer originIndex;
    private final Integer targetIndex;

    public PhaseMovedEvent(Phase phase, Integer originIndex, Integer targetIndex) {
        this.phase = phase;
        this.originIndex = originIndex;
        this.targetIndex = targetIndex;
    }

    public Phase phase() {
        return phase;
    }

    public Integer originIndex() {
        return originIndex;
    }

    public Integer targetIndex() {
        return targetIndex;
    }
}

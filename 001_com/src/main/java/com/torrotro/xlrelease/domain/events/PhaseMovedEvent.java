/*
 * Event for a phase moved from its origin index to its target index.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Phase;

public class PhaseMovedEvent extends XLReleaseEvent {
    public PhaseMovedEvent(Phase phase, Integer originIndex, Integer targetIndex) {
    }
}

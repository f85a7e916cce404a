/*
 * Event for a deleted phase, built from the phase that was removed.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Phase;

public class PhaseDeletedEvent extends XLReleaseEvent {
    public PhaseDeletedEvent(Phase phase) {
    }
}

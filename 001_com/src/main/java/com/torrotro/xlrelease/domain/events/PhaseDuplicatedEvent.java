/*
 * Event for a duplicated phase; its constructor takes that phase.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Phase;

public class PhaseDuplicatedEvent extends XLReleaseEvent {
    public PhaseDuplicatedEvent(Phase phase) {
    }
}

/*
 * Event for a newly created phase, built from that phase.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Phase;

public class PhaseCreatedEvent extends XLReleaseEvent {
    public PhaseCreatedEvent(Phase phase) {
    }
}

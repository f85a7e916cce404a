/*
 * Event for an updated phase, built from its original and updated forms.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Phase;

public class PhaseUpdatedEvent extends XLReleaseEvent {
    public PhaseUpdatedEvent(Phase original, Phase updated) {
    }
}

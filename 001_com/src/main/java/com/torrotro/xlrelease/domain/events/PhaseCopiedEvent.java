/*
 * Event for a copied phase; its constructor takes that phase.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Phase;

public class PhaseCopiedEvent extends XLReleaseEvent {
    public PhaseCopiedEvent(Phase phase) {
    }
}

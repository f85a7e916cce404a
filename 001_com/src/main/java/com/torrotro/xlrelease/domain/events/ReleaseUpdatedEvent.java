/*
 * Event for an updated release, built from its original and updated forms.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Release;

public class ReleaseUpdatedEvent extends XLReleaseEvent {
    public ReleaseUpdatedEvent(Release original, Release updated) {
    }
}

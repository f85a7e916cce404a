/*
 * Event for a deleted release, built from that release.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Release;

public class ReleaseDeletedEvent extends XLReleaseEvent {
    public ReleaseDeletedEvent(Release release) {
    }
}

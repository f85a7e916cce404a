/*
 * Event for a release that is overdue, built from that release.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Release;

public class ReleaseOverdueEvent extends XLReleaseEvent {
    public ReleaseOverdueEvent(Release release) {
    }
}

/*
 * Event for several releases started together, built from the list of releases.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Release;

import java.util.List;

public class ReleaseBulkStartedEvent extends XLReleaseEvent {
    public ReleaseBulkStartedEvent(List<Release> releases) {
    }
}

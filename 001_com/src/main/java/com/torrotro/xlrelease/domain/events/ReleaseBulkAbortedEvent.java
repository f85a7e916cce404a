/*
 * Event for several releases aborted together, built from the list of releases.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Release;

import java.util.List;

public class ReleaseBulkAbortedEvent extends XLReleaseEvent {
    public ReleaseBulkAbortedEvent(List<Release> releases) {
    }
}

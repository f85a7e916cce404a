package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Release;

import java.util.List;

public class ReleaseBulkAbortedEvent extends XLReleaseEvent {
    private final List<Release> releases;

    public ReleaseBulkAbortedEvent(List<Release> releases) {
        this.releases = releases;
    }

    public List<Release> releases() {
        return releases;
    }
}

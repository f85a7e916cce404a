package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Release;

public class ReleaseDeletedEvent extends XLReleaseEvent {
    private final Release release;

    public ReleaseDeletedEvent(Release release) {
        this.release = release;
    }

    public Release release() {
        return release;
    }
}

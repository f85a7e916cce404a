package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Release;

/**
 * Published when a release reaches its end, completed or aborted.
 */
public class ReleaseExecutedEvent extends XLReleaseEvent {
    private final Release release;

    public ReleaseExecutedEvent(Release release) {
        this.release = release;
    }

    public Release release() {
        return release;
    }
}

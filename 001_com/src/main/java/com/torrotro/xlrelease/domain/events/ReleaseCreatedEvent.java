package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Release;

/**
 * The source tells how the release came to be; it is null for a new template.
 */
public class ReleaseCreatedEvent extends XLReleaseEvent {
    private final Release release;
    private final ReleaseCreationSource source;

    public ReleaseCreatedEvent(Release release, ReleaseCreationSource source) {
        this.release = release;
        this.source = source;
    }

    public Release release() {
        return release;
    }

    public ReleaseCreationSource source() {
        return source;
    }
}

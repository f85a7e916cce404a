package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Release;

/**
 * The source tells how the release came to be; it is null for a new template.
 */
public class ReleaseCreatedEvent extends XLReleaseEvent {
    public ReleaseCreatedEvent(Release release, ReleaseCreationSource source) {
    }
}

/*
 * Event for a duplicated release; its constructor takes that release.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Release;

public class ReleaseDuplicatedEvent extends XLReleaseEvent {
    public ReleaseDuplicatedEvent(Release release) {
    }
}

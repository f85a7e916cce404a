/*
 * Event for a deleted link; its constructor takes that link.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Link;

public class LinkDeletedEvent extends XLReleaseEvent {
    public LinkDeletedEvent(Link link) {
    }
}

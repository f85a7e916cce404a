/*
 * A bus event type whose constructor takes a single link.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Link;

public class LinkCreatedEvent extends XLReleaseEvent {
    public LinkCreatedEvent(Link link) {
    }
}

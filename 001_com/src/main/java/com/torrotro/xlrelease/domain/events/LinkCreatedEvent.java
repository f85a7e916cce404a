package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Link;

public class LinkCreatedEvent extends XLReleaseEvent {
    private final Link link;

    public LinkCreatedEvent(Link link) {
        this.link = link;
    }

    public Link link() {
        return link;
    }
}

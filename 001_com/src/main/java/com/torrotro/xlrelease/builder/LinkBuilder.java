/*
 * Builds a Link, one property at a time, between a source task and a target task.
 */
package com.torrotro.xlrelease.builder;

import com.torrotro.xlrelease.domain.Link;
import com.torrotro.xlrelease.domain.Task;

/**
 * Builds links between the tasks of a parallel group.
 */
public class LinkBuilder {
    private final Link link = new Link();

    public static LinkBuilder newLink() {
        return new LinkBuilder();
    }

    public LinkBuilder withId(String id) {
        link.setId(id);
        return this;
    }

    public LinkBuilder withSource(Task source) {
        link.setSource(source);
        return this;
    }

    public LinkBuilder withTarget(Task target) {
        link.setTarget(target);
        return this;
    }

    /**
     * Returns the same Link each time, so setters called after build also change an already
     * returned link.
     */
    public Link build() {
        return link;
    }
}

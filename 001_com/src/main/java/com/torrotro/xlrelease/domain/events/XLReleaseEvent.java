package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.events.XLReleaseOperation;

/**
 * Base of every event published on the event bus; the bus stamps the acting user on it.
 */
public abstract class XLReleaseEvent implements XLReleaseOperation {
    private String username;

    public String username() {
        return username;
    }

    public void username_$eq(String username) {
        this.username = username;
    }
}

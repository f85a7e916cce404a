/*
 * A contract for registering and deregistering listener objects and for publishing release events.
 */
package com.torrotro.xlrelease.domain.events;

public interface EventBus {
    void register(Object listener);

    void deregister(Object listener);

    void publish(XLReleaseEvent event);
}

package com.torrotro.xlrelease.events;

import com.torrotro.xlrelease.domain.events.XLReleaseAction;
import com.torrotro.xlrelease.domain.events.XLReleaseEvent;

import java.util.List;

public final class XLReleaseOperations {
    private XLReleaseOperations() {
    }

    /**
     * Publishes the actions among the operations before their changes are made; a listener that
     * fails stops the caller.
     */
    public static void runActionInterceptors(List<? extends XLReleaseOperation> operations, XLReleaseEventBus eventBus) {
        operations.stream().filter(op -> op instanceof XLReleaseAction)
                .forEach(op -> eventBus.publishAndFailOnError((XLReleaseEvent) op));
    }

    /**
     * Publishes the events among the operations once their changes are made.
     */
    public static void publishEvents(List<? extends XLReleaseOperation> operations, XLReleaseEventBus eventBus) {
        operations.stream().filter(op -> op instanceof XLReleaseEvent && !(op instanceof XLReleaseAction))
                .forEach(op -> eventBus.publish((XLReleaseEvent) op));
    }
}

/*
 * Lists the value kinds an event filter can take; BOOLEAN, INTEGER, STRING and DATE are marked
 * simple, while LIST_OF_STRING and OBJECT use the no-argument constructor and stay false.
 */
package com.torrotro.xlrelease.triggers.event_based;

import com.torrotro.xlplatform.documentation.PublicApiRef;

@PublicApiRef
public enum EventFilterValueType {
    BOOLEAN(true),
    INTEGER(true),
    STRING(true),
    DATE(true),
    LIST_OF_STRING,
    OBJECT;

    private boolean simple;

    EventFilterValueType(boolean simple) {
        this.simple = simple;
    }

    EventFilterValueType() {
    }

    public boolean isSimple() {
        return simple;
    }
}

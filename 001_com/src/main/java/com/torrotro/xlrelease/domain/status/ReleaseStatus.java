package com.torrotro.xlrelease.domain.status;

import java.util.Arrays;

/**
 * The states of a release; a template keeps the TEMPLATE state for good.
 */
public enum ReleaseStatus {
    TEMPLATE, PLANNED, IN_PROGRESS, PAUSED, FAILING, FAILED, COMPLETED, ABORTED;

    /** The states of a release that has been started and has not finished. */
    public static final ReleaseStatus[] ACTIVE_STATUSES = {IN_PROGRESS, PAUSED, FAILING, FAILED};

    public String value() {
        return name().toLowerCase();
    }

    public boolean isOneOf(ReleaseStatus... statuses) {
        return Arrays.asList(statuses).contains(this);
    }

    public boolean isActive() {
        return Arrays.asList(ACTIVE_STATUSES).contains(this);
    }

    public boolean hasBeenStarted() {
        return this != TEMPLATE && this != PLANNED;
    }

    public boolean isDefunct() {
        return this == COMPLETED || this == ABORTED;
    }
}

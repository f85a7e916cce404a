package com.torrotro.xlrelease.domain.status;

import java.util.Arrays;

/**
 * The states of a task. A task is active from the moment it is started until it is done, failed
 * or aborted; done-in-advance states are reached while the task is still waiting for its turn.
 */
public enum TaskStatus {
    PLANNED, PENDING, WAITING_FOR_INPUT, QUEUED, IN_PROGRESS, PRECONDITION_IN_PROGRESS, FACET_CHECK_IN_PROGRESS,
    FAILURE_HANDLER_QUEUED, FAILURE_HANDLER_IN_PROGRESS, ABORT_SCRIPT_QUEUED, ABORT_SCRIPT_IN_PROGRESS,
    FAILING, FAILED, COMPLETED, COMPLETED_IN_ADVANCE, SKIPPED, SKIPPED_IN_ADVANCE, ABORTED;

    public String value() {
        return name().toLowerCase();
    }

    public boolean isOneOf(TaskStatus... statuses) {
        return Arrays.asList(statuses).contains(this);
    }

    public boolean isDoneInAdvance() {
        return this == COMPLETED_IN_ADVANCE || this == SKIPPED_IN_ADVANCE;
    }

    /** Completed or skipped, in advance or in turn. */
    public boolean isDone() {
        return isOneOf(COMPLETED, COMPLETED_IN_ADVANCE, SKIPPED, SKIPPED_IN_ADVANCE);
    }

    /** Started and not yet finished: failed tasks stay active until they are retried, skipped or aborted. */
    public boolean isActive() {
        return this != PLANNED && !isDone() && this != ABORTED;
    }

    public boolean hasBeenStarted() {
        return this != PLANNED && !isDoneInAdvance();
    }
}

/*
 * Lifecycle states of a phase with their lower-case names, so IN_PROGRESS gives in_progress, and
 * two groupings: active means in progress, failing or failed; done means completed, skipped or
 * aborted; PLANNED is neither.
 */
package com.torrotro.xlrelease.domain.status;

/**
 * The states of a phase.
 */
public enum PhaseStatus {
    PLANNED, IN_PROGRESS, FAILING, FAILED, COMPLETED, SKIPPED, ABORTED;

    public String value() {
        return name().toLowerCase();
    }

    public boolean isActive() {
        return this == IN_PROGRESS || this == FAILING || this == FAILED;
    }

    public boolean isDone() {
        return this == COMPLETED || this == SKIPPED || this == ABORTED;
    }
}

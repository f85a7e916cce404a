/*
 * Builds a Phase from a fresh, empty instance. Each with method sets one property and returns the
 * builder, so calls can be chained in any order. build returns that same instance, and no defaults
 * are filled in.
 */
package com.torrotro.xlrelease.builder;

import com.torrotro.deployit.plugin.api.udm.CiAttributes;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.status.PhaseStatus;

import java.util.Date;

/**
 * Builds phases.
 */
public class PhaseBuilder {
    /**
     * One phase per builder, created together with the builder and shared by every call on it.
     */
    private final Phase phase = new Phase();

    public static PhaseBuilder newPhase() {
        return new PhaseBuilder();
    }

    public PhaseBuilder withId(String id) {
        phase.setId(id);
        return this;
    }

    public PhaseBuilder withTitle(String title) {
        phase.setTitle(title);
        return this;
    }

    public PhaseBuilder withStatus(PhaseStatus status) {
        phase.setStatus(status);
        return this;
    }

    public PhaseBuilder withColor(String color) {
        phase.setColor(color);
        return this;
    }

    public PhaseBuilder withDescription(String description) {
        phase.setDescription(description);
        return this;
    }

    public PhaseBuilder withDueDate(Date dueDate) {
        phase.setDueDate(dueDate);
        return this;
    }

    /**
     * Takes an Integer, so null can be passed to leave the planned duration unset.
     */
    public PhaseBuilder withPlannedDuration(Integer plannedDuration) {
        phase.setPlannedDuration(plannedDuration);
        return this;
    }

    /**
     * The scheduled start date is the one ReleaseCalendar falls back to when a phase has no actual
     * start date.
     */
    public PhaseBuilder withScheduledStartDate(Date scheduledStartDate) {
        phase.setScheduledStartDate(scheduledStartDate);
        return this;
    }

    public PhaseBuilder withRelease(Release release) {
        phase.setRelease(release);
        return this;
    }

    public PhaseBuilder withCiAttributes(CiAttributes ciAttributes) {
        // The setter's name begins with "$", and the ci attributes are stored through it as given.
        phase.set$ciAttributes(ciAttributes);
        return this;
    }

    /**
     * Calling build again returns the same object.
     */
    public Phase build() {
        return phase;
    }
}

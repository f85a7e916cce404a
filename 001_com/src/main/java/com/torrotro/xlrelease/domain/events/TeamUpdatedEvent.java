package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Team;

public class TeamUpdatedEvent extends XLReleaseEvent {
    private final String containerId;
    private final Team original;
    private final Team updated;

    public TeamUpdatedEvent(String containerId, Team original, Team updated) {
        this.containerId = containerId;
        this.original = original;
        this.updated = updated;
    }

    public static TeamUpdatedEvent apply(Release release, Team original, Team updated) {
        return new TeamUpdatedEvent(release.getId(), original, updated);
    }

    public static TeamUpdatedEvent apply(String containerId, Team original, Team updated) {
        return new TeamUpdatedEvent(containerId, original, updated);
    }

    public String containerId() {
        return containerId;
    }

    public Team original() {
        return original;
    }

    public Team updated() {
        return updated;
    }
}

package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Team;

public class TeamCreatedEvent extends XLReleaseEvent {
    private final String containerId;
    private final Team team;

    public TeamCreatedEvent(String containerId, Team team) {
        this.containerId = containerId;
        this.team = team;
    }

    public static TeamCreatedEvent apply(Release release, Team team) {
        return new TeamCreatedEvent(release.getId(), team);
    }

    public static TeamCreatedEvent apply(String containerId, Team team) {
        return new TeamCreatedEvent(containerId, team);
    }

    public String containerId() {
        return containerId;
    }

    public Team team() {
        return team;
    }
}

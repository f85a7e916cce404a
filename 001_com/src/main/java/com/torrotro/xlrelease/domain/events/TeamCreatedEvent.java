/*
 * Event for a team created in a container named by its id. The apply factories build it either
 * from a release, whose id becomes the container id, or from that id directly.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Team;

public class TeamCreatedEvent extends XLReleaseEvent {
    public TeamCreatedEvent(String containerId, Team team) {
    }

    public static TeamCreatedEvent apply(Release release, Team team) {
        return new TeamCreatedEvent(release.getId(), team);
    }

    public static TeamCreatedEvent apply(String containerId, Team team) {
        return new TeamCreatedEvent(containerId, team);
    }
}

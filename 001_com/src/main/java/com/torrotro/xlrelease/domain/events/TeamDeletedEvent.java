/*
 * Event for a team deleted from a container named by its id. The apply factories build it either
 * from a release, whose id becomes the container id, or from that id directly.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Team;

public class TeamDeletedEvent extends XLReleaseEvent {
    public TeamDeletedEvent(String containerId, Team team) {
    }

    public static TeamDeletedEvent apply(Release release, Team team) {
        return new TeamDeletedEvent(release.getId(), team);
    }

    public static TeamDeletedEvent apply(String containerId, Team team) {
        return new TeamDeletedEvent(containerId, team);
    }
}

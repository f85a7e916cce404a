/*
 * Event for a team changed in a container, built from the original and the updated team. The apply
 * factories take the container either as a release, using its id, or as the id itself.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Team;

public class TeamUpdatedEvent extends XLReleaseEvent {
    public TeamUpdatedEvent(String containerId, Team original, Team updated) {
    }

    public static TeamUpdatedEvent apply(Release release, Team original, Team updated) {
        return new TeamUpdatedEvent(release.getId(), original, updated);
    }

    public static TeamUpdatedEvent apply(String containerId, Team original, Team updated) {
        return new TeamUpdatedEvent(containerId, original, updated);
    }
}

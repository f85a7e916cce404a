/*
 * Event for updated permissions, built from the list of teams concerned.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Team;

import java.util.List;

public class PermissionsUpdatedEvent extends XLReleaseEvent {
    public PermissionsUpdatedEvent(List<Team> teams) {
    }
}

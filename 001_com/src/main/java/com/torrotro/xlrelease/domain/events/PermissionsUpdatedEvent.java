package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Team;

import java.util.List;

public class PermissionsUpdatedEvent extends XLReleaseEvent {
    private final List<Team> teams;

    public PermissionsUpdatedEvent(List<Team> teams) {
        this.teams = teams;
    }

    public List<Team> teams() {
        return teams;
    }
}

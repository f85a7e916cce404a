/*
 * Builds a Team from a fresh instance: its name and id, the member names, the role names and the
 * permission names.
 */
package com.torrotro.xlrelease.builder;

import com.torrotro.xlrelease.domain.Team;

import java.util.List;

/**
 * Builds teams.
 */
public class TeamBuilder {
    private final Team team = new Team();

    public static TeamBuilder newTeam() {
        return new TeamBuilder();
    }

    public TeamBuilder withId(String id) {
        team.setId(id);
        return this;
    }

    public TeamBuilder withTeamName(String teamName) {
        team.setTeamName(teamName);
        return this;
    }

    /**
     * The members, roles and permissions lists are stored as given.
     */
    public TeamBuilder withMembers(List<String> members) {
        team.setMembers(members);
        return this;
    }

    public TeamBuilder withRoles(List<String> roles) {
        team.setRoles(roles);
        return this;
    }

    public TeamBuilder withPermissions(List<String> permissions) {
        team.setPermissions(permissions);
        return this;
    }

    /**
     * Returns the same Team on every call.
     */
    public Team build() {
        return team;
    }
}

package com.torrotro.xlrelease.api.internal;

import java.util.Set;
import java.util.TreeSet;

/**
 * What the current user may do on a release or template, from the teams on it (or on the nearest
 * folder above it with teams): the permissions by name, and the teams the user is in.
 */
public class EffectiveSecurity {
    private Set<String> permissions = new TreeSet<>();
    private Set<String> teams = new TreeSet<>();

    public EffectiveSecurity(Set<String> permissions, Set<String> teams) {
        this.permissions.addAll(permissions);
        this.teams.addAll(teams);
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public Set<String> getTeams() {
        return teams;
    }
}

/*
 * Pairs a release or template id with the permission names that may be granted on it and a view of
 * each of its teams, all built once in the constructor.
 */
package com.torrotro.xlrelease.views;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.torrotro.deployit.plumbing.id.DomainIdSerializer;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.service.UserInfoResolver;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The teams of a release or template, with the permission names that may be given on it.
 */
public class ReleasePermissionsView {
    /**
     * Jackson writes the id through DomainIdSerializer rather than as a plain string.
     */
    @JsonSerialize(using = DomainIdSerializer.class)
    private String id;
    private List<String> permissions;
    private List<TeamView> teams;

    public ReleasePermissionsView(List<String> permissions, Release release, UserInfoResolver userInfoResolver) {
        this.id = release.getId();
        this.permissions = permissions;
        // Each team becomes a TeamView resolved with the same resolver, and the new list keeps the
        // release's team order.
        this.teams = release.getTeams().stream().map(team -> new TeamView(team, userInfoResolver)).collect(Collectors.toList());
    }

    public String getId() {
        return id;
    }

    public List<String> getPermissions() {
        return permissions;
    }

    public List<TeamView> getTeams() {
        return teams;
    }
}

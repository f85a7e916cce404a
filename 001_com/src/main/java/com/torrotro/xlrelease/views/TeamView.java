/*
 * Carries a team between the domain Team and its JSON form. The second constructor builds it from
 * a Team and resolves each member's full name through a UserInfoResolver. toTeam turns it back
 * through TeamBuilder. Id, name, members by username, roles and permissions make the round trip.
 * systemTeam goes one way only: toTeam does not pass it on, and there is no setter for it.
 */
package com.torrotro.xlrelease.views;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.torrotro.deployit.plumbing.id.DomainIdDeserializer;
import com.torrotro.deployit.plumbing.id.DomainIdSerializer;
import com.torrotro.xlrelease.builder.TeamBuilder;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.service.UserInfoResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A team as the UI shows it: members with their full names, roles and permissions by name.
 */
public class TeamView {

    @JsonSerialize(using = DomainIdSerializer.class)
    @JsonDeserialize(using = DomainIdDeserializer.class)
    private String id;
    private String teamName;
    private List<UserView> members = new ArrayList<>();
    private List<String> roles = new ArrayList<>();
    private List<String> permissions = new ArrayList<>();
    private boolean systemTeam;

    /**
     * Used by JSON binding, which then fills the fields through the setters; until then the lists
     * are empty and the rest null or false.
     */
    public TeamView() {
    }

    public TeamView(Team team, UserInfoResolver userInfoResolver) {
        this.id = team.getId();
        this.teamName = team.getTeamName();
        // Calls the resolver once per member, keeping member order; each full name is whatever the
        // resolver returns for that username.
        this.members = team.getMembers().stream()
                .map(member -> new UserView(member, userInfoResolver.getFullNameOf(member)))
                .collect(Collectors.toList());
        // New lists, so editing the view's roles or permissions does not change the team's lists
        // through shared references.
        this.roles = new ArrayList<>(team.getRoles());
        this.permissions = new ArrayList<>(team.getPermissions());
        this.systemTeam = team.isSystemTeam();
    }

    /**
     * Only usernames survive; the full names in members are dropped. The builder gets fresh copies
     * of roles and permissions, so the new team and this view share no lists.
     */
    public Team toTeam() {
        return TeamBuilder.newTeam()
                .withId(id)
                .withTeamName(teamName)
                .withMembers(members.stream().map(UserView::getUsername).collect(Collectors.toList()))
                .withRoles(new ArrayList<>(roles))
                .withPermissions(new ArrayList<>(permissions))
                .build();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTeamName() {
        return teamName;
    }

    public void setTeamName(String teamName) {
        this.teamName = teamName;
    }

    public List<UserView> getMembers() {
        return members;
    }

    public void setMembers(List<UserView> members) {
        this.members = members;
    }

    public List<String> getRoles() {
        return roles;
    }

    public void setRoles(List<String> roles) {
        this.roles = roles;
    }

    public List<String> getPermissions() {
        return permissions;
    }

    public void setPermissions(List<String> permissions) {
        this.permissions = permissions;
    }

    public boolean isSystemTeam() {
        return systemTeam;
    }

    @Override
    public String toString() {
        // Just the name, which may be null on a view built by JSON binding.
        return teamName;
    }
}

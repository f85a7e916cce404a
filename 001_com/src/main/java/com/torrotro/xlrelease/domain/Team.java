/*
 * Holds a team as a configuration item: a name, lists of members and roles, and permission names,
 * all optional properties. addMember grows the member list while skipping nulls and repeats,
 * whereas the setters replace whole lists. isSystemTeam and isFolderOwnerTeam classify a team by
 * its name alone, against fixed names.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A team of a release, template or folder: its members (users and roles) share its permissions.
 */
@Metadata(description = "A team with permissions on a release, template or folder.")
public class Team extends BaseConfigurationItem {
    /**
     * Checked by isFolderOwnerTeam and also listed among the system team names.
     */
    public static final String FOLDER_OWNER_TEAM_NAME = "Folder Owner";
    /** The teams the server sets up itself. */
    private static final List<String> SYSTEM_TEAM_NAMES = Arrays.asList(Release.ADMIN_TEAM_NAME, "Template Owner", FOLDER_OWNER_TEAM_NAME);

    @Property(required = false)
    private String teamName;
    @Property(required = false)
    private List<String> members = new ArrayList<>();
    @Property(required = false)
    private List<String> roles = new ArrayList<>();
    @Property(required = false)
    private List<String> permissions = new ArrayList<>();

    public String getTeamName() {
        return teamName;
    }

    public void setTeamName(String teamName) {
        this.teamName = teamName;
    }

    public List<String> getMembers() {
        return members;
    }

    /**
     * Keeps the caller's list itself, so later addMember calls change that same list.
     */
    public void setMembers(List<String> members) {
        this.members = members;
    }

    public void addMember(String member) {
        // Skips null and names already present, using equals, so the check is case-sensitive:
        // "Bob" and "bob" both get in.
        if (member != null && !members.contains(member)) {
            members.add(member);
        }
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

    /**
     * An exact, case-sensitive match against the admin, template owner and folder owner team
     * names.
     */
    public boolean isSystemTeam() {
        return SYSTEM_TEAM_NAMES.contains(teamName);
    }

    /**
     * Calls equals on the constant, so a null team name gives false rather than an exception.
     */
    public boolean isFolderOwnerTeam() {
        return FOLDER_OWNER_TEAM_NAME.equals(teamName);
    }
}

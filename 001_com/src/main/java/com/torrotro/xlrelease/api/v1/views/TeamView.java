/*
 * Converts a domain team to a public API view and back. Both converting constructors list
 * principals first and then roles as member views, drop the DUMMY permission name, and copy the
 * id, name and system flag. They differ only in whether role members get a role id through the
 * role service. toTeam rebuilds a team from the view's id, name, members split by type, and
 * permissions.
 */
package com.torrotro.xlrelease.api.v1.views;

import com.torrotro.deployit.security.RoleService;
import com.torrotro.xlplatform.documentation.PublicApiMember;
import com.torrotro.xlplatform.documentation.PublicApiRef;
import com.torrotro.xlplatform.documentation.ShowOnlyPublicApiMembers;
import com.torrotro.xlrelease.builder.TeamBuilder;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.security.XLReleasePermissions;
import com.torrotro.xlrelease.service.UserInfoResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@PublicApiRef
@ShowOnlyPublicApiMembers
public class TeamView {

    private String id;
    private String teamName;
    /**
     * Starts empty so the constructors can append principals and then roles, and a view that was
     * never filled returns an empty list.
     */
    private List<TeamMemberView> members = new ArrayList<>();
    private List<String> permissions = new ArrayList<>();
    private boolean systemTeam;

    @PublicApiMember
    public TeamView() {
    }

    public TeamView(Team team, UserInfoResolver userInfoResolver) {
        this.id = team.getId();
        this.teamName = team.getTeamName();
        this.members.addAll(team.getMembers().stream()
                .map(t -> new TeamMemberView(t, TeamMemberView.MemberType.PRINCIPAL, userInfoResolver))
                .collect(Collectors.toList()));
        this.members.addAll(team.getRoles().stream()
                .map(role -> new TeamMemberView(role, TeamMemberView.MemberType.ROLE, userInfoResolver))
                .collect(Collectors.toList()));
        // Removes every entry equal to the DUMMY permission name, so a list holding A, the DUMMY
        // name and B becomes A, B in the view.
        this.permissions = team.getPermissions().stream().filter(p -> !XLReleasePermissions.DUMMY.getPermissionName().equals(p)).collect(Collectors.toList());
        this.systemTeam = team.isSystemTeam();
    }

    public TeamView(Team team, UserInfoResolver userInfoResolver, RoleService roleService) {
        this.id = team.getId();
        this.teamName = team.getTeamName();
        this.members.addAll(team.getMembers().stream()
                .map(t -> new TeamMemberView(t, TeamMemberView.MemberType.PRINCIPAL, userInfoResolver))
                .collect(Collectors.toList()));
        this.members.addAll(team.getRoles().stream()
                .map(role -> new TeamMemberView(role, TeamMemberView.MemberType.ROLE, userInfoResolver, roleService))
                .collect(Collectors.toList()));
        this.permissions = team.getPermissions().stream().filter(p -> !XLReleasePermissions.DUMMY.getPermissionName().equals(p)).collect(Collectors.toList());
        this.systemTeam = team.isSystemTeam();
    }

    @PublicApiMember
    public String getId() {
        return id;
    }

    @PublicApiMember
    public void setId(String id) {
        this.id = id;
    }

    @PublicApiMember
    public String getTeamName() {
        return teamName;
    }

    @PublicApiMember
    public List<TeamMemberView> getMembers() {
        return members;
    }

    @PublicApiMember
    public List<String> getPermissions() {
        return permissions;
    }

    public boolean isSystemTeam() {
        return systemTeam;
    }

    @PublicApiMember
    public void setTeamName(String teamName) {
        this.teamName = teamName;
    }

    @PublicApiMember
    public void setMembers(List<TeamMemberView> members) {
        this.members = members;
    }

    @PublicApiMember
    public void setPermissions(List<String> permissions) {
        this.permissions = permissions;
    }

    public Team toTeam() {
        // Members are split by type; a member whose type is null matches neither filter and is
        // dropped.
        List<String> principals = members.stream().filter(member -> member.getType() == TeamMemberView.MemberType.PRINCIPAL)
                .map(TeamMemberView::getName).collect(Collectors.toList());
        List<String> roles = members.stream().filter(member -> member.getType() == TeamMemberView.MemberType.ROLE)
                .map(TeamMemberView::getName).collect(Collectors.toList());
        // Full names, role ids and the system flag are not passed to the builder.
        return TeamBuilder.newTeam()
                .withId(id)
                .withTeamName(teamName)
                .withMembers(principals)
                .withRoles(roles)
                .withPermissions(permissions)
                .build();
    }
}

/*
 * Reads and replaces the teams of a container, which is either a release or some other container
 * such as a folder, as TeamView objects. getTeams checks view-teams permission and maps the
 * effective teams to views. setTeams validates the submitted teams in a fixed order: edit-teams
 * permission, then known permission names, then, for containers that are not releases, the
 * presence of the system teams. It then saves through ReleaseActorService for release ids or
 * through TeamService otherwise. Saved teams are mapped back to views with UserInfoResolver.
 */
package com.torrotro.xlrelease.api.v1;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.api.v1.views.TeamView;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.service.TeamService;
import com.torrotro.xlrelease.service.UserInfoResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TeamFacade {

    private PermissionChecker permissions;
    private TeamService teamService;
    private UserInfoResolver userInfoResolver;
    private ReleaseActorService releaseActorService;
    /**
     * Team names that must all be submitted whenever checkSystemTeamsArePresent runs.
     */
    private static final List<String> SYSTEM_TEAMS = Arrays.asList("Folder Owner", "Release Admin", "Template Owner");

    @Autowired
    public TeamFacade(PermissionChecker permissions, TeamService teamService, UserInfoResolver userInfoResolver, ReleaseActorService releaseActorService){
        this.permissions = permissions;
        this.teamService = teamService;
        this.userInfoResolver = userInfoResolver;
        this.releaseActorService = releaseActorService;
    }

    public List<TeamView> getTeams(String containerId) {
        permissions.checkViewTeams(containerId);
        return teamService.getEffectiveTeams(containerId).stream()
                .map(team -> new TeamView(team, userInfoResolver))
                .collect(Collectors.toList());
    }


    public List<TeamView> setTeams(String containerId, List<TeamView> teamsToUpdate) {
        // Rejects a null list before it is streamed. An empty list passes this check.
        Checks.checkNotNull(teamsToUpdate, "No teams submitted for update.");
        // The edit-teams check takes the other TeamView type, so each submitted view is first
        // turned into a Team and then rewrapped.
        List<com.torrotro.xlrelease.views.TeamView> otherTeamViews = teamsToUpdate.stream()
                .map(teamView -> new com.torrotro.xlrelease.views.TeamView(teamView.toTeam(), userInfoResolver))
                .collect(Collectors.toList());
        permissions.checkEditTeams(containerId, otherTeamViews);
        checkPermissions(teamsToUpdate);
        List<Team> submittedTeams = teamsToUpdate.stream().map(TeamView::toTeam).collect(Collectors.toList());

        List<Team> updatedTeams;
        if (Ids.isReleaseId(containerId)) {
            updatedTeams = releaseActorService.updateTeams(containerId, submittedTeams);
        } else {
            // An empty list skips the system-team check unless the container is in the root
            // folder. Any non-empty list must include all three system teams.
            if (Ids.isInRootFolder(containerId) || teamsToUpdate.size() > 0) {
                checkSystemTeamsArePresent(teamsToUpdate);
            }
            updatedTeams = teamService.saveTeamsToPlatform(containerId, submittedTeams);
        }

        return updatedTeams.stream().map(team -> new TeamView(team, userInfoResolver)).collect(Collectors.toList());
    }

    private void checkSystemTeamsArePresent(List<TeamView> teamsToUpdate) {
        // Works on a copy so the shared constant stays unchanged. Example: submitting Folder Owner
        // and Release Admin leaves [Template Owner], and the argument check fails with that name
        // in its message.
        List<String> missingSystemTeams = new ArrayList<>(SYSTEM_TEAMS);
        List<String> updateTeams = teamsToUpdate.stream().map(TeamView::getTeamName).collect(Collectors.toList());
        missingSystemTeams.removeAll(updateTeams);
        Checks.checkArgument(missingSystemTeams.isEmpty(), "Cannot update teams with the following system teams missing: %s", missingSystemTeams);
    }

    private void checkPermissions(List<TeamView> teamsToUpdate) {
        // A TreeSet removes duplicates and sorts the names. If two teams both list zz and aa, the
        // message reads 'aa, zz'. A name counts as unknown when Permission.find returns null for
        // it.
        Set<String> unknownPermissions = new TreeSet<>();
        teamsToUpdate.forEach(t -> unknownPermissions.addAll(t.getPermissions().stream().filter(p -> Permission.find(p) == null).collect(Collectors.toList())));
        Checks.checkArgument(unknownPermissions.isEmpty(), "Unknown permissions found: '%s'", unknownPermissions.stream().collect(Collectors.joining(", ")));
    }

}

/*
 * Serves JSON endpoints that list, add, update and delete the teams of a release or folder,
 * identified by the id in the request path. Each method first runs a PermissionChecker check.
 * Writes then go to ReleaseActorService when the container id is a release id and to TeamService
 * otherwise, so release teams and folder teams take different paths. Results come back as TeamView
 * objects built with the shared UserInfoResolver. Adding a team and replacing the team list also
 * require a team named "Release Admin", either already in the container or among the submitted
 * teams.
 */
package com.torrotro.xlrelease.api.internal;

import com.codahale.metrics.annotation.Timed;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.plumbing.id.IdParam;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.service.TeamService;
import com.torrotro.xlrelease.service.UserInfoResolver;
import com.torrotro.xlrelease.views.TeamView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

@Path("/teams")
@Consumes(APPLICATION_JSON)
@Produces(APPLICATION_JSON)
@Controller
public class TeamResource {

    private PermissionChecker permissions;
    private UserInfoResolver userInfoResolver;
    private ReleaseActorService releaseActorService;
    private TeamService teamService;

    @Autowired
    public TeamResource(PermissionChecker permissions, UserInfoResolver userInfoResolver, ReleaseActorService releaseActorService, TeamService teamService) {
        this.permissions = permissions;
        this.userInfoResolver = userInfoResolver;
        this.releaseActorService = releaseActorService;
        this.teamService = teamService;
    }
    
    /**
     * Returns the container's effective teams as views sorted by team name. The path pattern
     * accepts ids whose last Release or Folder part has no slash or dash after it, so
     * "Applications/Folder1" matches here while "Applications/Folder1/Team2" goes to the team-id
     * routes.
     */
    @GET
    @Timed
    @Path("{teamContainerId:.*(Release|Folder)[^/-]*}")
    public List<TeamView> getTeams(@PathParam("teamContainerId") @IdParam String teamContainerId) {
        permissions.checkViewTeams(teamContainerId);

        return teamService.getEffectiveTeams(teamContainerId)
                .stream()
                .map(team -> new TeamView(team, userInfoResolver))
                .sorted(Comparator.comparing(TeamView::getTeamName))
                .collect(Collectors.toList());
    }

    @POST
    @Timed
    @Path("{teamContainerId:.*(Release|Folder)[^/-]*}/new")
    public TeamView addTeam(@PathParam("teamContainerId") @IdParam String teamContainerId, TeamView teamView) {
        permissions.checkEditTeams(teamContainerId, Collections.singletonList(teamView));
      
        // Passes when the container already has a "Release Admin" team or the new team carries
        // that name. Reading the current teams goes through getTeams, so the view permission is
        // checked as well.
        Checks.checkArgument(isReleaseAdminTeamPresent(teamContainerId, Collections.singletonList(teamView)), "Cannot add team %s in %s, missing 'Release Admin' team", teamView, teamContainerId);

        Team team = teamView.toTeam();
        // Release containers are changed through the actor service and folders through
        // TeamService. The team either service returns is what goes back to the caller, not the
        // submitted view.
        if (Ids.isReleaseId(teamContainerId)) {
            team = releaseActorService.addTeam(teamContainerId, team);
        } else {
            team = teamService.addTeam(teamContainerId, team);
        }
        return new TeamView(team, userInfoResolver);
    }

    /**
     * A path such as "/Applications/Folder1/Team3" lands here. The parent id of the team id is the
     * container the delete permission is checked on.
     */
    @DELETE
    @Timed
    @Path("/{teamId:.*Team[^/-]*}")
    public void deleteTeam(@PathParam("teamId") @IdParam String teamId) {
        String teamContainerId = Ids.getParentId(teamId);
        permissions.checkDeleteTeams(teamContainerId, Collections.singletonList(teamId));
        
        if (Ids.isReleaseId(teamContainerId)){
            releaseActorService.deleteTeam(teamId);
        } else {
            teamService.deleteTeam(teamContainerId, teamId);
        }
    }
    
    /**
     * Clears the container's own teams: a release is given an empty team list, while a folder has
     * its teams deleted through TeamService.
     */
    @DELETE
    @Timed
    @Path("/{teamContainerId:.*(Release|Folder)[^/-]*}")
    public void deleteAllOwnTeams(@PathParam("teamContainerId") @IdParam String teamContainerId) {
        permissions.checkDeleteOwnTeams(teamContainerId);
      
        if (Ids.isReleaseId(teamContainerId)){
            releaseActorService.updateTeams(teamContainerId, Collections.emptyList());
        } else {
            teamService.deleteTeamsFromPlatform(teamContainerId);
        }
    }

    @PUT
    @Timed
    @Path("{teamId:.*Team[^/-]*}")
    public TeamView updateTeam(@PathParam("teamId") @IdParam String teamId, TeamView newTeam) {
        // As in deleteTeam, the container is the parent id of the team id. The edit check sees
        // only the new view, and no "Release Admin" check runs on this route.
        String teamContainerId = Ids.getParentId(teamId);
        permissions.checkEditTeams(teamContainerId, Collections.singletonList(newTeam));
       
        Team team;
        if (Ids.isReleaseId(teamContainerId)) {
            team = releaseActorService.updateTeam(teamId, newTeam.toTeam());
        } else {
            team = teamService.updateTeam(teamId, newTeam.toTeam());
        }
        return new TeamView(team, userInfoResolver);
    }

    /** 
     * The updated team list is the entire collection of teams for the container.
     * If a team is no longer there, it should be deleted.
     */
    @POST
    @Timed
    @Path("{teamContainerId:.*(Release|Folder)[^/-]*}")
    public List<TeamView> updateTeams(@PathParam("teamContainerId") @IdParam String teamContainerId, final List<TeamView> updatedListOfTeams) {
        permissions.checkEditTeams(teamContainerId, updatedListOfTeams);
        Checks.checkArgument(isReleaseAdminTeamPresent(teamContainerId, updatedListOfTeams), "Cannot save teams %s in %s, missing 'Release Admin' team", updatedListOfTeams, teamContainerId);

        // The converted teams are passed as the complete team list. The returned views keep the
        // order the service gives back and are not sorted by name as in getTeams.
        List<Team> submittedTeams = updatedListOfTeams.stream().map(TeamView::toTeam).collect(Collectors.toList());
        List<Team> updatedTeams;
        if (Ids.isReleaseId(teamContainerId)){
            updatedTeams = releaseActorService.updateTeams(teamContainerId, submittedTeams);
        } else {
            updatedTeams = teamService.saveTeamsToPlatform(teamContainerId, submittedTeams);
        }
        return updatedTeams.stream().map(team -> new TeamView(team, userInfoResolver)).collect(Collectors.toList());
    }

    private boolean isReleaseAdminTeamPresent(String containerId, List<TeamView> updatedListOfTeams) {
        return isReleaseAdminTeamPresent(getTeams(containerId)) || isReleaseAdminTeamPresent(updatedListOfTeams);
    }

    /**
     * Matches only the exact, case-sensitive name "Release Admin"; a view with a null name never
     * matches.
     */
    private boolean isReleaseAdminTeamPresent(final List<TeamView> teamViewList) {
        return teamViewList.stream().anyMatch(team -> "Release Admin".equals(team.getTeamName()));
    }
}

/*
 * Serves the phase REST resource under /api/v1/phases: reading, updating, adding, copying and
 * deleting phases, adding tasks to a phase, and searching phases within a release. Most endpoints
 * derive the owning release id from the phase or container id with Ids.releaseIdFrom and check
 * permissions on that release. Reads then go to PhaseService or ReleaseService, and writes go to
 * ReleaseActorService. Where an actor call is wrapped, an IllegalArgumentException is rethrown as
 * Checks.IncorrectArgumentException with the same message. newPhase only builds unsaved Phase
 * objects, which a client fills in and passes to addPhase or updatePhase.
 */
package com.torrotro.xlrelease.api.v1;

import com.codahale.metrics.annotation.Timed;
import com.google.common.base.Strings;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.xlplatform.documentation.PublicApi;
import com.torrotro.xlplatform.documentation.PublicApiMember;
import com.torrotro.xlplatform.documentation.ShowOnlyPublicApiMembers;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.api.ApiService;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.PhaseVersion;
import com.torrotro.xlrelease.rest.AllCILevels;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.service.PhaseService;
import com.torrotro.xlrelease.service.ReleaseService;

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
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

import static com.torrotro.deployit.checks.Checks.checkArgument;
import static com.torrotro.xlrelease.repository.Ids.releaseIdFrom;

/**
 * A REST resource to fetch task containers/phases.
 */
@Path("/api/v1/phases")
@AllCILevels
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Controller
@PublicApi
@ShowOnlyPublicApiMembers
public class PhaseApi implements ApiService {

    /**
     * Used only by addTask to log rejected arguments before rethrowing them.
     */
    private static final Logger logger = LoggerFactory.getLogger(PhaseApi.class);

    /**
     * The identifier returned by serviceName().
     */
    public static final String SERVICE_NAME = "phaseApi";

    /**
     * Set once by the constructor and not reassigned afterwards.
     */
    private PermissionChecker permissions;
    private PhaseService phaseService;
    private ReleaseService releaseService;
    private ReleaseActorService releaseActorService;

    @Autowired
    public PhaseApi(PermissionChecker permissions, PhaseService phaseService,
                    ReleaseService releaseService, ReleaseActorService releaseActorService) {
        this.permissions = permissions;
        this.phaseService = phaseService;
        this.releaseService = releaseService;
        this.releaseActorService = releaseActorService;
    }

    @Override
    public String serviceName() {
        return SERVICE_NAME;
    }

    @GET
    @Path("/{phaseId:.*/Phase[^/]*}")
    @PublicApiMember
    @Timed
    public Phase getPhase(@PathParam("phaseId") String phaseId) {
        // Permission is checked on the release that owns the phase, not on the phase id itself.
        permissions.checkView(releaseIdFrom(phaseId));
        return phaseService.findById(phaseId);
    }

    /**
     * Update a phase and return the updated phase.
     */
    @PUT
    @Path("/{phaseId:.*/Phase[^/]*}")
    @Timed
    public Phase updatePhase(@PathParam("phaseId") String phaseId, Phase phase) {
        // Edit rights on the owning release are required, and the update itself runs through the
        // release actor.
        permissions.checkEdit(releaseIdFrom(phaseId));
        return releaseActorService.updatePhase(phaseId, phase);
    }

    @PublicApiMember
    @Timed
    public Phase updatePhase(Phase phase) {
        // The phase's own id is used as the target, so the phase object must already carry an id.
        return updatePhase(phase.getId(), phase);
    }


    /**
     * Add a task to this phase.
     */
    @POST
    @Path("/{containerId:.*/Phase.*?}/tasks")
    @PublicApiMember
    @Timed
    public Task addTask(@PathParam("containerId") String containerId, Task task, @QueryParam("position") Integer position) {
        // The lazy ".*?" in the route lets the container id go past the phase segment, so
        // "Release1/Phase2/Task3" followed by "/tasks" targets a nested container. The release id
        // is taken from that container.
        String releaseId = Ids.releaseIdFrom(containerId);
        permissions.checkView(releaseId);
        permissions.checkEdit(releaseId);
        permissions.checkEditTask(releaseId);
        // Lock, precondition and failure-handler permissions are checked only when the incoming
        // task actually uses those features.
        if (task.isLocked()) {
            permissions.checkLockTaskPermission(releaseId);
        }
        if (task.getPrecondition() != null) {
            permissions.checkEditPreconditionPermission(releaseId);
        }

        if (task.getFailureHandler() != null || task.isTaskFailureHandlerEnabled() || task.getTaskRecoverOp() != null) {
            permissions.checkEditFailureHandlerPermission(releaseId);
        }
        try {
            return releaseActorService.createTask(containerId, task, position);
        } catch (IllegalArgumentException e) {
            logger.error("Could not add a task to a phase", e);
            throw new Checks.IncorrectArgumentException(e.getMessage());
        }
    }

    @GET
    @Path("/byTitle")
    @PublicApiMember
    @Timed
    public List<Phase> searchPhasesByTitle(@QueryParam("phaseTitle") String phaseTitle, @QueryParam("releaseId") String releaseId) {
        // Both parameters are mandatory. The release is loaded before the view check, because the
        // check takes the release object.
        checkArgument(!Strings.isNullOrEmpty(phaseTitle), "Query parameter phaseTitle must be provided");
        checkArgument(!Strings.isNullOrEmpty(releaseId), "Query parameter releaseId must be provided");
        Release release = releaseService.findById(releaseId);
        permissions.checkView(release);
        return release.getPhasesByTitle(phaseTitle);
    }

    @GET
    @Path("/search")
    @PublicApiMember
    @Timed
    public List<Phase> searchPhases(@QueryParam("phaseTitle") String phaseTitle, @QueryParam("releaseId") String releaseId, @QueryParam("phaseVersion") PhaseVersion phaseVersion) {
        // Only releaseId is required here, and phaseTitle may be absent.
        checkArgument(!Strings.isNullOrEmpty(releaseId), "Query parameter releaseId must be provided");
        Release release = releaseService.findById(releaseId);
        permissions.checkView(release);
        List<Phase> filteredPhases = release.getPhasesContainingInTitle(phaseTitle);
        // The title matches are narrowed further by phase version.
        filteredPhases = filterPhasesForPhaseVersion(filteredPhases, phaseVersion);
        return filteredPhases;
    }

    public List<Phase> filterPhasesForPhaseVersion(List<Phase> phases, PhaseVersion phaseVersion) {
        // A null or ALL version returns the input list itself, unfiltered. Any other version
        // produces a new list of the phases matched by PhaseVersion.isPhaseVersion.
        if (phaseVersion == null || phaseVersion == PhaseVersion.ALL)
            return phases;

        return phases.stream().filter(phase -> PhaseVersion.isPhaseVersion(phase, phaseVersion)).collect(Collectors.toList());
    }

    /**
     * Add a phase to this release.
     */
    @POST
    @Path("/{releaseId:.*Release[^/]*}/phase")
    @PublicApiMember
    @Timed
    public Phase addPhase(@PathParam("releaseId") String releaseId, Phase phase, @QueryParam("position") Integer position) {
        // View and edit rights on the release are both required before the phase is inserted at
        // the optional position.
        permissions.checkView(releaseId);
        permissions.checkEdit(releaseId);

        try {
            return releaseActorService.addPhase(releaseId, phase, position);
        } catch (IllegalArgumentException e) {
            throw new Checks.IncorrectArgumentException(e.getMessage());
        }
    }

    @POST
    @Path("/{phaseId:.*/Phase[^/]*}/copy")
    @PublicApiMember()
    @Timed
    public Phase copyPhase(@PathParam("phaseId") String phaseIdToCopy, @QueryParam("targetPosition") int targetPosition) {
        // targetPosition is a primitive int, so a missing query parameter arrives as 0. Copy
        // rights are checked on the release derived from the phase id.
        String releaseId = Ids.releaseIdFrom(phaseIdToCopy);
        permissions.copyPhase(releaseId);

        try {
            return releaseActorService.copyPhase(releaseId, phaseIdToCopy, targetPosition);
        } catch (IllegalArgumentException e) {
            throw new Checks.IncorrectArgumentException(e.getMessage());
        }
    }

    @PublicApiMember
    @Timed
    public Phase addPhase(String releaseId, Phase phase) {
        // A null position is passed on to the actor service unchanged.
        return addPhase(releaseId, phase, null);
    }

    /**
     * Creates a new phase for updating or creating via the API. This is currently not stored anywhere, so
     * only the client is aware of it.
     */
    @PublicApiMember
    @Timed
    public Phase newPhase() {
        // Uses PhaseService.DEFAULT_TITLE when the caller supplies no title.
        return newPhase(PhaseService.DEFAULT_TITLE);
    }

    /**
     * Creates a new phase for updating or creating via the API. This is currently not stored anywhere, so
     * only the client is aware of it.
     */
    @PublicApiMember
    @Timed
    public Phase newPhase(String title) {
        // Only the title is set. The phase has no id and is not persisted until it is passed to
        // addPhase or updatePhase.
        Phase phase = new Phase();
        phase.setTitle(title);
        return phase;
    }

    /**
     * Delete the phase with the given id.
     */
    @DELETE
    @Path("/{phaseId:.*/Phase[^/]*}")
    @PublicApiMember
    @Timed
    public void deletePhase(@PathParam("phaseId") String phaseId) {
        // Edit rights on the owning release are checked before the actor deletes the phase.
        permissions.checkEdit(releaseIdFrom(phaseId));
        releaseActorService.deletePhase(phaseId);
    }
}

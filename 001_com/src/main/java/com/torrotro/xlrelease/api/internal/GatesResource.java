/*
 * REST endpoints for gate tasks: their conditions, their dependencies on releases, phases or
 * tasks, and the candidate targets and current statuses of those dependencies. Writes go through
 * ReleaseActorService after permission checks on the release taken from the path id. Reads use
 * DependencyService and TaskService. Condition updates follow a layered rule. Template editors may
 * update, and so may task workers who keep the title or hold EDIT_RELEASE_TASK, and holders of the
 * granular edit-task-configuration permission. Everyone else is denied.
 */
package com.torrotro.xlrelease.api.internal;

import com.codahale.metrics.annotation.Timed;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plumbing.id.IdParam;
import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.domain.Dependency;
import com.torrotro.xlrelease.domain.GateCondition;
import com.torrotro.xlrelease.domain.GateTask;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.query.ResolveOptions;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.TaskGranularPermissions;
import com.torrotro.xlrelease.security.XLReleasePermissions;
import com.torrotro.xlrelease.service.DependencyService;
import com.torrotro.xlrelease.service.GateConditionService;
import com.torrotro.xlrelease.service.ReleaseService;
import com.torrotro.xlrelease.service.TaskService;
import com.torrotro.xlrelease.views.DependencyTargetView;
import com.torrotro.xlrelease.views.DependencyView;
import com.torrotro.xlrelease.views.GateConditionView;
import com.torrotro.xlrelease.views.PlanItemView;
import com.torrotro.xlrelease.views.ReleaseView;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Path("/gates")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Controller
public class GatesResource {
    private ReleaseActorService releaseActorService;
    private GateConditionService conditions;
    private ReleaseService releaseService;
    private PermissionChecker permissions;
    private DependencyService dependencyService;
    private TaskService taskService;
    private TaskGranularPermissions taskPermissionChecker;

    @Autowired
    public GatesResource(ReleaseActorService releaseActorService, GateConditionService conditions,
                         ReleaseService releaseService, PermissionChecker permissions, DependencyService dependencyService,
                         TaskService taskService, TaskGranularPermissions taskPermissionChecker) {
        this.releaseActorService = releaseActorService;
        this.conditions = conditions;
        this.releaseService = releaseService;
        this.permissions = permissions;
        this.dependencyService = dependencyService;
        this.taskService = taskService;
        this.taskPermissionChecker = taskPermissionChecker;
    }

    @PUT
    @Timed
    @Path("conditions/{conditionId:.*Condition[^/-]*}")
    public GateConditionView updateCondition(@PathParam("conditionId") @IdParam String conditionId, GateConditionView conditionView) {
        Release release = releaseService.findById(Ids.releaseIdFrom(conditionId), ResolveOptions.MINIMAL());
        GateConditionView gateConditionView;
        // Template editors may change any condition field with no further check.
        if (release.isTemplate() && permissions.hasPermission(XLReleasePermissions.EDIT_TEMPLATE, release)) {
            gateConditionView = new GateConditionView(releaseActorService.updateGateCondition(conditionId,
                    conditionView.toCondition()));
        } else if ((permissions.isAllowedToWorkOnTask(Ids.getParentId(conditionId)) &&
                checkHasEditTaskPermissionIfConditionTitleChanged(conditionId, conditionView, release)) ||
                taskPermissionChecker.hasEditTaskConfigurationGranularPermission(release)) {
            gateConditionView = new GateConditionView(releaseActorService.updateGateCondition(conditionId,
                    conditionView.toCondition()));
        } else {
            // The reported permission follows the release kind, as in the other denial paths.
            throw PermissionDeniedException.forPermission(release.isTemplate() ?
                    XLReleasePermissions.EDIT_TEMPLATE :
                    XLReleasePermissions.EDIT_RELEASE_TASK, release.getId());
        }
        return gateConditionView;
    }

    @POST
    @Timed
    @Path("{gateId:.*Task[^/-]*}/conditions")
    public GateConditionView createCondition(@PathParam("gateId") @IdParam String gateId) {
        // Loaded with default resolve options here, unlike the MINIMAL loads used when updating or
        // deleting conditions.
        Release release = releaseService.findById(Ids.releaseIdFrom(gateId));
        taskPermissionChecker.checkHasEditTaskOrEditTaskConfiguration(release);
        GateCondition gateCondition = releaseActorService.createGateCondition(gateId);

        return new GateConditionView(gateCondition);
    }

    @DELETE
    @Timed
    @Path("conditions/{conditionId:.*Condition[^/-]*}")
    public void deleteCondition(@PathParam("conditionId") @IdParam String conditionId) {
        Release release = releaseService.findById(Ids.releaseIdFrom(conditionId), ResolveOptions.MINIMAL());
        taskPermissionChecker.checkHasEditTaskOrEditTaskConfiguration(release);
        releaseActorService.deleteGateCondition(conditionId);
    }

    @GET
    @Timed
    @Path("{gateId:.*Task[^/-]*}/dependencies")
    public List<DependencyView> getDependencies(@PathParam("gateId") @IdParam String gateId) {
        // Archived gates are found too. The cast assumes the id names a gate, but the path pattern
        // only requires a Task segment, so another task type fails with ClassCastException.
        GateTask gateTask = (GateTask) taskService.findByIdIncludingArchived(gateId);
        permissions.checkViewTask(gateTask);

        return gateTask.getDependencies().stream().map(DependencyView::new).collect(Collectors.toList());
    }

    @POST
    @Timed
    @Path("{gateId:.*Task[^/-]*}/dependencies")
    public DependencyView addDependency(@PathParam("gateId") @IdParam String gateId, DependencyView dependencyView) {
        Release release = releaseService.findById(Ids.releaseIdFrom(gateId), ResolveOptions.MINIMAL());
        taskPermissionChecker.checkHasEditTaskOrEditTaskConfiguration(release);
        // Only a fixed target carries a release id to check. A variable target is created without
        // a view check on any release.
        if (dependencyView.hasFixedTarget()) {
            permissions.checkView(Ids.releaseIdFrom(dependencyView.toTargetId()));
        }

        // toTargetIdOrVariable hands over whichever form the view holds, either the fixed target
        // id or the variable.
        Dependency dependency = releaseActorService.createDependency(gateId, dependencyView.toTargetIdOrVariable());

        return new DependencyView(dependency);
    }

    @GET
    @Timed
    @Path("{gateId:.*Task[^/-]*}/dependency-target-candidates")
    public List<PlanItemView> getDependencyTargetCandidates(@PathParam("gateId") @IdParam String gateId) {
        // Each candidate release becomes a PlanItemView, in the order DependencyService returns
        // them.
        List<Release> dependencyTargetCandidates = dependencyService.findAllDependencyCandidates(gateId);

        return dependencyTargetCandidates.stream().map(PlanItemView::new).collect(Collectors.toList());
    }

    @GET
    @Timed
    @Path("{gateId:.*Task[^/-]*}/dependency-target-candidates/{releaseId:.*Release[^/-]*}")
    public ReleaseView loadDependencyTargetCandidate(@PathParam("gateId") @IdParam String gateId, @PathParam("releaseId") @IdParam String releaseId) {
        // View permission on the candidate release is checked before it is loaded for display.
        permissions.checkView(releaseId);
        return new ReleaseView(dependencyService.getDependencyCandidate(gateId, releaseId));
    }

    @GET
    @Timed
    @Path("{gateId:.*Task[^/-]*}/dependency-target-statuses")
    public List<DependencyTargetView> getDependenciesStatuses(@PathParam("gateId") @IdParam String gateId) {
        // Loaded with MINIMAL options, and archived gates are included; only the gate's dependency
        // list and the view check are used afterwards.
        GateTask gateTask = (GateTask) taskService.findByIdIncludingArchived(gateId, ResolveOptions.MINIMAL());
        permissions.checkViewTask(gateTask);

        return gateTask.getDependencies().stream().map(dependency -> {
            String targetId = dependency.getTargetId();
            try {
                // The id kind is tested in the order release, phase, task. The first match decides
                // which cast is applied to the loaded target, whose id and status value form the
                // view.
                if (Ids.isReleaseId(targetId)) {
                    Release release = (Release) dependencyService.findDependencyTargetByTargetId(targetId);
                    return new DependencyTargetView(release.getId(), release.getStatus().value());
                } else if (Ids.isPhaseId(targetId)) {
                    Phase phase = (Phase) dependencyService.findDependencyTargetByTargetId(targetId);
                    return new DependencyTargetView(phase.getId(), phase.getStatus().value());
                } else if (Ids.isTaskId(targetId)) {
                    Task task = (Task) dependencyService.findDependencyTargetByTargetId(targetId);
                    return new DependencyTargetView(task.getId(), task.getStatus().value());
                }
                // A target of none of the three kinds yields null, which the filter below drops.
                // The result can therefore hold fewer entries than the gate has dependencies.
                return null;
            } catch (NotFoundException ex) {
                // A target that cannot be found is reported with the status "not_found", so one
                // missing target does not fail the whole request.
                return new DependencyTargetView(targetId, "not_found");
            }
        }).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Compares the stored and incoming titles with Objects.equals, so two null titles count as
     * unchanged. Only a changed title requires EDIT_RELEASE_TASK. For example, a worker who sends
     * the same title gets true with no permission lookup, while a rename is allowed only with that
     * permission.
     */
    private boolean checkHasEditTaskPermissionIfConditionTitleChanged(String conditionId, GateConditionView conditionView, Release release) {
        if (!Objects.equals(conditions.findById(conditionId).getTitle(), conditionView.toCondition().getTitle())) {
            return permissions.hasPermission(XLReleasePermissions.EDIT_RELEASE_TASK, release);
        }
        return true;
    }
}

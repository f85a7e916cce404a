/*
 * Exposes REST endpoints for editing and deleting gate dependencies, and for reading a release's
 * incoming and outgoing dependencies or its release tree. Each endpoint derives the owning release
 * id from the path id and checks permissions on it. It then calls DependencyService or
 * ReleaseActorService, which do the reads and changes. An update also needs view permission on the
 * release of a fixed target, so a dependency cannot be pointed at a release the caller cannot see.
 */
package com.torrotro.xlrelease.api.internal;

import com.codahale.metrics.annotation.Timed;
import com.torrotro.deployit.plumbing.id.IdParam;
import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.domain.Dependency;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.query.ResolveOptions;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.TaskGranularPermissions;
import com.torrotro.xlrelease.security.XLReleasePermissions;
import com.torrotro.xlrelease.service.DependencyService;
import com.torrotro.xlrelease.service.ReleaseService;
import com.torrotro.xlrelease.views.DependencyNode;
import com.torrotro.xlrelease.views.DependencyView;
import com.torrotro.xlrelease.views.ReleaseDependenciesView;
import com.torrotro.xlrelease.views.ReleaseTree;
import com.torrotro.xlrelease.views.converters.DependencyViewConverter;

import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Path("/dependencies")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Controller
public class DependencyResource {

    private PermissionChecker permissions;
    private DependencyService dependencyService;
    private DependencyViewConverter dependencyViewConverter;
    private ReleaseActorService releaseActorService;
    private ReleaseService releaseService;
    private TaskGranularPermissions taskPermissionChecker;

    @Autowired
    public DependencyResource(PermissionChecker permissions, DependencyService dependencyService,
                              DependencyViewConverter dependencyViewConverter, ReleaseActorService releaseActorService,
                              ReleaseService releaseService, TaskGranularPermissions taskPermissionChecker) {
        this.permissions = permissions;
        this.dependencyService = dependencyService;
        this.dependencyViewConverter = dependencyViewConverter;
        this.releaseActorService = releaseActorService;
        this.releaseService = releaseService;
        this.taskPermissionChecker = taskPermissionChecker;
    }

    /**
     * Leaves every collaborator null; only the autowired constructor produces a usable instance.
     */
    public DependencyResource() {
    }

    @PUT
    @Timed
    @Path("{dependencyId:.*Dependency[^/-]*}")
    public DependencyView updateDependency(@PathParam("dependencyId") @IdParam String dependencyId, DependencyView dependencyView) {
        String releaseId = Ids.releaseIdFrom(dependencyId);
        Dependency dependency = getDirectivesAndUpdate(releaseId, dependencyId, dependencyView);
        return new DependencyView(dependency);
    }

    private Dependency getDirectivesAndUpdate(String releaseId, String dependencyId, DependencyView dependencyView) {
        // The release is loaded with MINIMAL options only to feed the permission checks and the
        // template flag below.
        Release release = releaseService.findById(releaseId, ResolveOptions.MINIMAL());
        Dependency dependency = new Dependency();
        // Either full update rights or the granular edit-task-configuration permission allows the
        // change. The target view check runs only after one of them has passed, and only then is
        // the actor asked to update.
        if (taskPermissionChecker.hasDirectiveToUpdateAllProperties(release) || taskPermissionChecker.hasEditTaskConfigurationGranularPermission(release)) {
            checkViewPermissionIfNecessary(dependencyView);
            dependency = releaseActorService.updateDependency(releaseId, dependencyId, dependencyView.toTargetIdOrVariable());
        } else {
            // The denied permission that is reported depends on the release kind: EDIT_TEMPLATE
            // for a template, EDIT_RELEASE_TASK otherwise.
            throw PermissionDeniedException.forPermission(release.isTemplate() ? XLReleasePermissions.EDIT_TEMPLATE : XLReleasePermissions.EDIT_RELEASE_TASK, releaseId);
        }
        return dependency;
    }

    @DELETE
    @Timed
    @Path("{dependencyId:.*Dependency[^/-]*}")
    public void deleteDependency(@PathParam("dependencyId") @IdParam String dependencyId) {
        String releaseId = Ids.releaseIdFrom(dependencyId);
        // Deletion is gated only by checkEditTask. The granular configuration permission that
        // updates accept is not consulted here.
        permissions.checkEditTask(releaseId);
        releaseActorService.deleteDependency(releaseId, dependencyId);
    }

    @GET
    @Timed
    @Path("{releaseId:.*Release[^/-]*}")
    public ReleaseDependenciesView getReleaseDependencies(@PathParam("releaseId") @IdParam String releaseId, @QueryParam("asReleases") boolean asReleases) {
        permissions.checkView(releaseId);

        // Incoming entries are gate ids and outgoing entries are target ids. Both stay plain ids
        // until they are turned into dependency nodes below.
        List<String> activeIncomingGateIds = dependencyService.findActiveIncomingGateIds(releaseId);
        List<String> activeOutgoingTargetIds = dependencyService.findActiveOutgoingTargetIds(releaseId);

        // With asReleases, each id collapses to its release id and duplicates are dropped. For
        // example, two gates in the same release yield a single node.
        if (asReleases) {
            activeIncomingGateIds = toReleaseIds(activeIncomingGateIds);
            activeOutgoingTargetIds = toReleaseIds(activeOutgoingTargetIds);
        }
        List<DependencyNode> incomingDependenciesView = dependencyViewConverter.toDependencyNodes(activeIncomingGateIds);
        List<DependencyNode> outgoingDependenciesView = dependencyViewConverter.toDependencyNodes(activeOutgoingTargetIds);

        return new ReleaseDependenciesView(releaseId, incomingDependenciesView, outgoingDependenciesView);
    }

    @GET
    @Timed
    @Path("{releaseId:.*Release[^/-]*}/tree")
    public ReleaseTree getReleaseTree(@PathParam("releaseId") @IdParam String releaseId) {
        permissions.checkView(releaseId);
        return dependencyService.getReleaseTree(releaseId);
    }

    /**
     * distinct keeps the first occurrence of each id in stream order. For example, ids in releases
     * A, B, A become [A, B], and an empty input gives an empty list.
     */
    private List<String> toReleaseIds(List<String> targetIds) {
        return targetIds.stream()
                .map(Ids::releaseIdFrom)
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * A dependency without a fixed target has no release id to check, so no view check runs for
     * it.
     */
    private void checkViewPermissionIfNecessary(DependencyView dependencyView) {
        if (dependencyView.hasFixedTarget()) {
            permissions.checkView(Ids.releaseIdFrom(dependencyView.toTargetId()));
        }
    }
}

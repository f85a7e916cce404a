/*
 * Serves the JSON REST endpoints under /releases for templates and releases. Each handler takes
 * path, query or body input and usually runs a PermissionChecker check first. Reads then go to
 * ReleaseService or ReleaseSearchService, and changes go to ReleaseActorService. The resulting
 * domain objects become views through the injected converters. Full, phase and task views are
 * always built with the task types the authenticated user may access. The class holds no state
 * except the collaborators set once in the constructor, so handlers do not depend on one another's
 * call order.
 */
package com.torrotro.xlrelease.api.internal;

import com.codahale.metrics.annotation.Timed;
import com.torrotro.deployit.core.rest.api.PermissionResource;
import com.torrotro.deployit.plumbing.id.IdParam;
import com.torrotro.deployit.plumbing.id.IdType;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.api.v1.forms.ReleasesFilters;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.PhaseVersion;
import com.torrotro.xlrelease.search.PlanItemSearchResult;
import com.torrotro.xlrelease.search.ReleaseCountResults;
import com.torrotro.xlrelease.search.ReleaseSearchResult;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.service.ReleaseSearchService;
import com.torrotro.xlrelease.service.ReleaseService;
import com.torrotro.xlrelease.service.TaskAccessService;
import com.torrotro.xlrelease.service.TeamService;
import com.torrotro.xlrelease.service.UserInfoResolver;
import com.torrotro.xlrelease.user.User;
import com.torrotro.xlrelease.views.AbortReleaseForm;
import com.torrotro.xlrelease.views.BulkActionResultView;
import com.torrotro.xlrelease.views.MovementIndexes;
import com.torrotro.xlrelease.views.PhaseFullView;
import com.torrotro.xlrelease.views.PlanItemSearchView;
import com.torrotro.xlrelease.views.ReleaseForm;
import com.torrotro.xlrelease.views.ReleaseFullView;
import com.torrotro.xlrelease.views.ReleaseOverviewSearchView;
import com.torrotro.xlrelease.views.ReleasePermissionsView;
import com.torrotro.xlrelease.views.ReleaseSearchView;
import com.torrotro.xlrelease.views.TaskFullView;
import com.torrotro.xlrelease.views.TemplateFilters;
import com.torrotro.xlrelease.views.converters.PhaseViewConverter;
import com.torrotro.xlrelease.views.converters.PlanItemViewConverter;
import com.torrotro.xlrelease.views.converters.ReleaseFormConverter;
import com.torrotro.xlrelease.views.converters.ReleaseViewConverter;
import com.torrotro.xlrelease.views.converters.TasksViewConverter;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.joda.time.Duration;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;

import scala.compat.java8.OptionConverters;

import static com.google.common.base.Preconditions.checkArgument;
import static com.torrotro.xlrelease.repository.Ids.ROOT_FOLDER_ID;
import static com.torrotro.xlrelease.repository.Ids.isInFolder;
import static com.torrotro.xlrelease.security.XLReleasePermissions.ABORT_RELEASE;
import static com.torrotro.xlrelease.security.XLReleasePermissions.CREATE_TEMPLATE;
import static com.torrotro.xlrelease.security.XLReleasePermissions.EDIT_RELEASE;
import static com.torrotro.xlrelease.security.XLReleasePermissions.EDIT_TEMPLATE;
import static com.torrotro.xlrelease.security.XLReleasePermissions.START_RELEASE;
import static com.torrotro.xlrelease.security.XLReleasePermissions.getReleasePermissions;
import static com.torrotro.xlrelease.security.XLReleasePermissions.getTemplatePermissions;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static java.util.stream.Collectors.toList;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON;
import static javax.ws.rs.core.Response.Status.OK;

/**
 * Every handler inherits this path prefix and JSON for both request and response bodies; the
 * id-bearing paths below use regexes so a single segment must contain "Release" (or "Task",
 * "Phase", "Attachment") with no slash or hyphen after it.
 */
@Path("/releases")
@Consumes({APPLICATION_JSON})
@Produces({APPLICATION_JSON})
@Controller
public class ReleaseResource {

    private ReleaseService releaseService;

    // Access checks for every mutating handler go through this collaborator, and each is called
    // before the service or actor call so the check runs ahead of any change.
    private PermissionChecker permissions;

    private ReleaseSearchService releasesSearch;

    private ReleaseActorService releaseActorService;

    private TaskAccessService taskAccessService;

    private ReleaseViewConverter releaseViewConverter;

    private PhaseViewConverter phaseViewConverter;

    private TasksViewConverter tasksViewConverter;

    private PlanItemViewConverter planItemViewConverter;

    private UserInfoResolver userInfoResolver;

    private TeamService teamService;

    private ReleaseFormConverter releaseFormConverter;

    // Spring supplies all twelve collaborators here; each field is assigned exactly once and never
    // reassigned afterwards.
    @Autowired
    public ReleaseResource(ReleaseService releaseService,
                           PermissionChecker permissions,
                           ReleaseSearchService releasesSearch,
                           ReleaseActorService releaseActorService,
                           TaskAccessService taskAccessService,
                           UserInfoResolver userInfoResolver,
                           ReleaseViewConverter releaseViewConverter,
                           PhaseViewConverter phaseViewConverter,
                           TasksViewConverter tasksViewConverter,
                           PlanItemViewConverter planItemViewConverter,
                           TeamService teamService,
                           ReleaseFormConverter releaseFormConverter) {
        this.releaseService = releaseService;
        this.permissions = permissions;
        this.releasesSearch = releasesSearch;
        this.releaseActorService = releaseActorService;
        this.taskAccessService = taskAccessService;
        this.planItemViewConverter = planItemViewConverter;
        this.userInfoResolver = userInfoResolver;
        this.releaseViewConverter = releaseViewConverter;
        this.phaseViewConverter = phaseViewConverter;
        this.tasksViewConverter = tasksViewConverter;
        this.teamService = teamService;
        this.releaseFormConverter = releaseFormConverter;
    }

    // POST variant of template search: filters come in the body, and a null page becomes 0 while a
    // null page size or depth falls back to the search service defaults. The result always asks
    // for the "riskProfile" property and no extensions.
    @POST
    @Timed
    @Path("templates/search")
    public ReleaseSearchView getTemplates(@QueryParam("page") Long page, @QueryParam("numberbypage") Long numberByPage, @QueryParam("depth") Integer depth, TemplateFilters templateFilters) {
        // The same resolved depth goes to both the search and the view converter, so a request
        // without depth uses DEFAULT_RELEASE_LOAD_DEPTH() in both places.
        final Integer loadDepth = Optional.ofNullable(depth).orElse(releasesSearch.DEFAULT_RELEASE_LOAD_DEPTH());

        final ReleaseSearchResult searchResult = releasesSearch.searchTemplates(templateFilters, page != null ? page : 0, Optional.ofNullable(numberByPage).orElse(releasesSearch.DEFAULT_NUMBER_OF_RELEASES_PER_PAGE()), loadDepth);
        return releaseViewConverter.toSearchView(searchResult, taskAccessService.getAllowedTaskTypesForAuthenticatedUser(), singletonList("riskProfile"), loadDepth, emptyList());
    }

    // GET variant of template search that returns only ids and titles, optionally narrowed to a
    // folder and to templates carrying a named permission. Unlike the POST variant, numberByPage
    // is passed on as received, including null.
    @GET
    @Timed
    @Path("templates/search")
    public PlanItemSearchView getAllTemplateIds(@QueryParam("page") Long page, @QueryParam("folderId") String folderId, @QueryParam("numberbypage") Long numberByPage, @QueryParam("permission") String permissionName) {
        // Folder checks run only for a non-empty, non-root folder id; an absent or root folder
        // searches without them.
        if (!StringUtils.isEmpty(folderId) && !Ids.isRoot(folderId)) {
            permissions.checkViewFolder(folderId);
            permissions.canViewRelease(folderId);
        }
        PlanItemSearchResult searchResult;
        if (permissionName == null){
            // The search service takes a Scala Option, so the nullable folder id is wrapped in a
            // Java Optional and converted; a null folderId becomes an empty Option.
            searchResult = releasesSearch.findAllTemplateIdsAndTitles(page != null ? page : 0, numberByPage, OptionConverters.toScala(Optional.ofNullable(folderId)));
        }else {
            // A name that Permission.find does not recognise ends the request with
            // UnknownPermissionException instead of searching unfiltered.
            Permission permission = Permission.find(permissionName);
            if (permission == null) {
                throw new PermissionResource.UnknownPermissionException(permissionName);
            }
            searchResult = releasesSearch.findAllTemplateIdsAndTitles(page != null ? page : 0, numberByPage, OptionConverters.toScala(Optional.ofNullable(folderId)), permission);
        }
        return planItemViewConverter.toSearchView(searchResult);
    }

    // Creates a template either from the form's fields or, when the form names a source template,
    // as a copy of that template. Permission is checked before the title and date validation, so
    // an unauthorised caller is refused even with an invalid form.
    @POST
    @Timed
    @Path("templates")
    public ReleaseFullView createTemplate(ReleaseForm releaseForm) {
        // A parent folder other than the root needs EDIT_TEMPLATE on that folder; a null or root
        // parent needs the global CREATE_TEMPLATE instead.
        if (releaseForm.getParentId() != null && !ROOT_FOLDER_ID.equals(releaseForm.getParentId())) {
            permissions.check(EDIT_TEMPLATE, releaseForm.getParentId());
        } else{
            permissions.check(CREATE_TEMPLATE);
        }
        // checkArgument throws IllegalArgumentException with these messages when the title is
        // missing or the dates are invalid.
        checkArgument(releaseForm.hasTitle(), "Template title is mandatory");
        checkArgument(releaseForm.hasValidDates(), "Dates are not valid");
        Release release;
        if (releaseForm.getTemplateId() == null){
            release = releaseService.createTemplate(releaseFormConverter.toRelease(releaseForm), releaseForm.getParentId());
        } else {
            // The source is loaded including archived items, and the caller must be able to view
            // it before the copy is made.
            final Release sourceTemplate = releaseService.findByIdIncludingArchived(releaseForm.getTemplateId());
            permissions.checkView(sourceTemplate);
            // The copy takes only title and description from the form; the form's parent id is not
            // passed on this path.
            release = releaseService.copyTemplate(releaseForm.getTemplateId(), releaseForm.getTitle(), releaseForm.getDescription());
        }
        return getReleaseFullView(release);
    }

    // Deletes a template and answers 200 with an empty body. A template inside a folder needs
    // EDIT_TEMPLATE on its parent folder, e.g. an id whose parent is folder F checks F; a template
    // outside folders needs CREATE_TEMPLATE.
    @DELETE
    @Timed
    @Path("templates/{templateId:.*Release[^/-]*}")
    public Response deleteTemplate(@PathParam("templateId") @IdParam String templateId) {
        if (isInFolder(templateId)){
            permissions.check(EDIT_TEMPLATE, Ids.getParentId(templateId));
        } else{
            permissions.check(CREATE_TEMPLATE);
        }
        releaseActorService.deleteTemplate(templateId);
        return Response.status(OK).build();
    }

    // Unlike delete, the EDIT_TEMPLATE check here is made against the template id itself, not its
    // parent folder.
    @PUT
    @Timed
    @Path("templates/{templateId:.*Release[^/-]*}")
    public ReleaseFullView updateTemplate(@PathParam("templateId") @IdParam String templateId, ReleaseForm releaseForm) {
        permissions.check(EDIT_TEMPLATE, templateId);
        return getReleaseFullView(releaseActorService.updateTemplate(templateId, releaseFormConverter.toRelease(releaseForm)));
    }

    // Release search with filters in the body. A null page becomes 0, a null page size uses the
    // service default, and a null depth uses 2. The properties and extensions query lists go
    // straight to the overview converter.
    @POST
    @Timed
    @Path("search")
    public ReleaseOverviewSearchView searchReleases(@QueryParam("page") Long page, @QueryParam("numberbypage") Long numberByPage, @QueryParam("depth") Integer depth, @QueryParam("properties") List<String> properties, @QueryParam("extensions") List<String> extensions, ReleasesFilters releasesFilters) {
        final int RELEASE_WITH_VARIABLES_AND_PHASES_DEPTH = 2;
        final Integer loadDepth = Optional.ofNullable(depth).orElse(RELEASE_WITH_VARIABLES_AND_PHASES_DEPTH);

        final ReleaseSearchResult searchResult = releasesSearch.search(releasesFilters, page != null ? page : 0, Optional.ofNullable(numberByPage).orElse(releasesSearch.DEFAULT_NUMBER_OF_RELEASES_PER_PAGE()), loadDepth);
        return releaseViewConverter.toOverviewSearchView(searchResult, properties, loadDepth, extensions);
    }

    // Counts releases for the same filter type as search, delegating to the search service with no
    // check in this method.
    @POST
    @Timed
    @Path("count")
    public ReleaseCountResults countReleases(ReleasesFilters releasesFilters) {
        return releasesSearch.count(releasesFilters);
    }

    // Handles POST /releases itself, since it has no path of its own. A missing title raises
    // IllegalArgumentException, and start and due dates out of order raise BadRequestException
    // (400).
    @POST
    public ReleaseFullView createRelease(ReleaseForm releaseForm){
        checkArgument(releaseForm.hasTitle(), "Release title is mandatory");
        if (!releaseForm.hasValidDates()){
            throw new BadRequestException("Scheduled start date must be before due date");
        }
        Release release;
        // From a template, the caller needs template access plus folder access. An explicit
        // parentId takes priority; otherwise the template's own folder is used; a template outside
        // any folder with no parentId gets no folder check. For example, parentId null and a
        // template in folder F checks F.
        if (releaseForm.isFromTemplate()){
            permissions.checkIsAllowedToCreateReleaseFromTemplate(releaseForm.getTemplateId());

            if (releaseForm.getParentId() != null){
                permissions.checkIsAllowedToCreateReleaseInFolder(releaseForm.getParentId());
            } else if (releaseForm.getTemplateId() != null && Ids.isInFolder(releaseForm.getTemplateId())) {
                permissions.checkIsAllowedToCreateReleaseInFolder(Ids.getParentId(releaseForm.getTemplateId()));
            }

            release = releaseService.createFromTemplate(releaseForm.getTemplateId(), releaseFormConverter.toRelease(releaseForm), releaseForm.getParentId());
        } else{
            // Without a template the folder check always runs, with whatever parentId the form
            // carries, including null.
            permissions.checkIsAllowedToCreateReleaseInFolder(releaseForm.getParentId());
            release = releaseService.createWithoutTemplate(releaseFormConverter.toRelease(releaseForm), releaseForm.getParentId());
        }
        return getReleaseFullView(release);
    }

    // The negative lookahead stops this pattern from matching when "templates" appears anywhere
    // before the id, so PUT on a template path is routed to updateTemplate instead.
    @PUT
    @Timed
    @Path("{releaseId:((?!templates).)*Release[^/-]*}")
    public ReleaseFullView updateRelease(@PathParam("releaseId") @IdParam String releaseId, ReleaseForm releaseForm) {
        permissions.check(EDIT_RELEASE, releaseId);
        return getReleaseFullViewWithProperties(releaseActorService.updateRelease(releaseId, releaseFormConverter.toRelease(releaseForm)), singletonList("riskProfile"));
    }

    // Returns a template's duration in whole seconds, e.g. a duration of 1 hour 30 minutes gives
    // 5400.
    @GET
    @Timed
    @Path("templates/{templateId:.*Release[^/-]*}/duration")
    public Integer getTemplateDuration(@PathParam("templateId") @IdParam String templateId) {
        final Release template = releaseService.findByIdIncludingArchived(templateId);
        // The template check comes before the view check, so a non-template id gets 400 whatever
        // the caller's permissions.
        if (!template.isTemplate()) throw new BadRequestException("templateId does not belong to a template");
        permissions.checkView(template);

        final Duration duration = releaseService.getDurationOf(template);
        return duration.toStandardSeconds().getSeconds();
    }

    // Starts a single release on behalf of the authenticated user once START_RELEASE is held on
    // it.
    @POST
    @Timed
    @Path("{releaseId:.*Release[^/-]*}/start")
    public ReleaseFullView startRelease(@PathParam("releaseId") @IdParam String releaseId) {
        permissions.check(START_RELEASE, releaseId);
        return getReleaseFullView(releaseActorService.startRelease(releaseId, User.AUTHENTICATED_USER));
    }

    // Bulk start. Ids arrive in view form and are converted to internal ids before filtering, and
    // only the startable ones are kept. The started ids come back converted to view form again.
    @POST
    @Path("start")
    public BulkActionResultView startReleases(List<String> releaseIds) {
        List<String> allowedReleaseIds = permissions.filterStartableReleases(releaseIds.stream().map(IdType.DOMAIN::convertToInternalId).collect(toList()));
        // When nothing is startable the actor is never called and an empty result is returned.
        if (allowedReleaseIds.isEmpty()){
            return new BulkActionResultView(allowedReleaseIds);
        } else {
            return new BulkActionResultView(releaseActorService.startReleases(allowedReleaseIds, User.AUTHENTICATED_USER)
                    .stream().map(IdType.DOMAIN::convertToViewId).collect(toList()));
        }
    }

    // Aborts one release with the comment from the form, once ABORT_RELEASE is held on it.
    @POST
    @Timed
    @Path("{releaseId:.*Release[^/-]*}/abort")
    public ReleaseFullView abortRelease(@PathParam("releaseId") @IdParam String releaseId, AbortReleaseForm abortReleaseForm) {
        permissions.check(ABORT_RELEASE, releaseId);
        return getReleaseFullView(releaseActorService.abortRelease(releaseId, abortReleaseForm.getAbortComment()));
    }

    // Bulk abort. The form's ids go to the filter as received, and only the ids the actor reports
    // as aborted are returned, converted to view ids.
    @POST
    @Path("abort")
    public BulkActionResultView abortReleases(AbortReleaseForm abortReleaseForm) {
        List<String> allowedReleaseIds = permissions.filterAbortableReleases(abortReleaseForm.getReleasesIds());
        // As in startReleases, an empty allowed list skips the actor call entirely.
        if (allowedReleaseIds.isEmpty()){
            return new BulkActionResultView(allowedReleaseIds);
        } else {
            return new BulkActionResultView(releaseActorService.abortReleases(allowedReleaseIds, abortReleaseForm.getAbortComment())
                    .stream().map(IdType.DOMAIN::convertToViewId).collect(toList()));
        }
    }

    // The release is loaded, archived ones included, before the view check because checkView takes
    // the loaded release rather than an id.
    @GET
    @Timed
    @Path("{releaseId:.*Release[^/-]*}")
    public ReleaseFullView getRelease(@PathParam("releaseId") @IdParam String releaseId) {
        final Release release = releaseService.findByIdIncludingArchived(releaseId);
        permissions.checkView(release);
        return getReleaseFullViewWithProperties(release, singletonList("riskProfile"));
    }

    // Reorders a phase within the release according to the movement indexes, after an edit check
    // on the release, and returns the moved phase's view.
    @POST
    @Timed
    @Path("{releaseId:.*Release[^/-]*}/phases/move")
    public PhaseFullView movePhase(@PathParam("releaseId") @IdParam String releaseId, MovementIndexes movementIndexes) {
        permissions.checkEdit(releaseId);
        return getPhaseFullView(releaseActorService.movePhase(releaseId, movementIndexes));
    }

    // Same pattern as movePhase, but moves a task and returns the moved task's view.
    @POST
    @Timed
    @Path("{releaseId:.*Release[^/-]*}/tasks/move")
    public TaskFullView moveTask(@PathParam("releaseId") @IdParam String releaseId, MovementIndexes movementIndexes) {
        permissions.checkEdit(releaseId);
        return getTaskFullView(releaseActorService.moveTask(releaseId, movementIndexes));
    }

    // Appends a new phase through the actor and returns its view; only the release id is needed.
    @POST
    @Timed
    @Path("{releaseId:.*Release[^/-]*}/phases/add")
    public PhaseFullView addPhase(@PathParam("releaseId") @IdParam String releaseId) {
        permissions.checkEdit(releaseId);
        final Phase phase = releaseActorService.addPhase(releaseId);
        return getPhaseFullView(phase);
    }

    // Duplicates a task; the edit check is made on the release, not on the task id from the path.
    @PUT
    @Timed
    @Path("{releaseId:.*Release[^/-]*}/tasks/duplicate/{taskId:.*Task[^/-]*}")
    public TaskFullView duplicateTask(@PathParam("releaseId") @IdParam String releaseId,
                                      @PathParam("taskId") @IdParam String originTaskId) {
        permissions.checkEdit(releaseId);
        return getTaskFullView(releaseActorService.duplicateTask(releaseId, originTaskId));
    }

    // Duplicates a phase under the same release-level edit check as duplicateTask.
    @PUT
    @Timed
    @Path("{releaseId:.*Release[^/-]*}/phases/duplicate/{phaseId:.*Phase[^/-]*}")
    public PhaseFullView duplicatePhase(@PathParam("releaseId") @IdParam String releaseId,
                                        @PathParam("phaseId") @IdParam String originPhaseId) {
        permissions.checkEdit(releaseId);
        return getPhaseFullView(releaseActorService.duplicatePhase(releaseId, originPhaseId));
    }

    // Lists the permissions that can be granted on the item, picking the template list or the
    // release list by the loaded item's kind.
    @GET
    @Timed
    @Path("{releaseId:.*Release[^/-]*}/permissions")
    public ReleasePermissionsView getPermissions(@PathParam("releaseId") @IdParam String releaseId) {
        permissions.checkEditSecurity(releaseId);
        final Release release = releaseService.findByIdIncludingArchived(releaseId);
        // This local list hides the permissions field for the rest of the method.
        final List<String> permissions = release.isTemplate()? getTemplatePermissions() : getReleasePermissions();
        return new ReleasePermissionsView(permissions, release, userInfoResolver);
    }

    // Restarts from the given phase and task with the given phase version; all three come from
    // query parameters and are passed on unchanged after the EDIT_RELEASE check.
    @POST
    @Timed
    @Path("{releaseId:.*Release[^/-]*}/restartPhases")
    public ReleaseFullView restartPhases(@PathParam("releaseId") @IdParam String releaseId,
                                         @QueryParam("fromPhaseId") @IdParam String phaseId,
                                         @QueryParam("fromTaskId") @IdParam String taskId,
                                         @QueryParam("phaseVersion") PhaseVersion phaseVersion
                                         ){
        permissions.check(EDIT_RELEASE, releaseId);
        return getReleaseFullView(releaseActorService.restartPhase(releaseId, phaseId, taskId, phaseVersion));
    }

    // Resumes the release through the actor after the same EDIT_RELEASE check as restartPhases.
    @POST
    @Timed
    @Path("{releaseId:.*Release[^/-]*}/resume")
    public ReleaseFullView resume(@PathParam("releaseId") @IdParam String releaseId){
        permissions.check(EDIT_RELEASE, releaseId);
        return getReleaseFullView(releaseActorService.resume(releaseId));
    }

    // A void JAX-RS method, so success answers 204 with no body.
    @DELETE
    @Timed
    @Path("{releaseId:.*Release[^/-]*}/attachments/{attachmentId:.*Attachment[^/-]*}")
    public void deleteAttachment(@PathParam("releaseId") @IdParam String releaseId, @PathParam("attachmentId") @IdParam String attachmentId) {
        permissions.check(EDIT_RELEASE, releaseId);

        releaseActorService.deleteAttachment(releaseId, attachmentId);
    }

    // The path has no literal "tasks" segment; the task id follows the release id directly.
    // Permission is checked on the task rather than the release.
    @DELETE
    @Timed
    @Path("{releaseId:.*Release[^/-]*}/{taskId:.*Task[^/-]*}/attachments/{attachmentId:.*Attachment[^/-]*}")
    public void deleteAttachmentFromTask(@PathParam("releaseId") @IdParam String releaseId,
                                         @PathParam("taskId") @IdParam String taskId,
                                         @PathParam("attachmentId") @IdParam String attachmentId) {
        permissions.checkIsAllowedToEditAttachmentsOnTask(taskId);

        releaseActorService.deleteAttachmentFromTask(releaseId, taskId, attachmentId);
    }

    // Returns the teams that tasks of this release may be reassigned to, inherited teams included.
    // It drops any team whose name is exactly "Template Owner", since equals is case-sensitive.
    @GET
    @Timed
    @Path("{releaseId:.*Release[^/-]*}/teams/assignable")
    public Collection<Team> getAssignableTeams(@PathParam("releaseId") @IdParam String releaseId) {
        permissions.checkReassignTaskPermission(releaseId);

        List<Team> teamsIncludingInherited = teamService.getEffectiveTeams(releaseId);

        final Predicate<Team> withoutTemplateOwner = team -> !team.getTeamName().equals("Template Owner");

        return teamsIncludingInherited.stream().filter(withoutTemplateOwner).collect(Collectors.toList());
    }

    // Returns the set of release tags from the service, passing the fixed value 500; the archived
    // variant below uses the same value. Neither tag endpoint checks permissions here.
    @GET
    @Path("tags")
    public Set<String> getAllTags() {
        return releaseService.getAllTags(500);
    }

    @GET
    @Path("tags/archived")
    public Set<String> getAllArchivedTags() {
        return releaseService.getAllArchivedTags(500);
    }

    // Builds a full release view with no extra properties; most mutating handlers return their
    // result through this.
    private ReleaseFullView getReleaseFullView(Release release) {
        return getReleaseFullViewWithProperties(release, emptyList());
    }

    // Always adds the "progress" extension and passes Integer.MAX_VALUE where the search endpoints
    // pass a load depth. The allowed task types are looked up again on each call.
    private ReleaseFullView getReleaseFullViewWithProperties(Release release, List<String> properties) {
        return releaseViewConverter.toFullView(release, taskAccessService.getAllowedTaskTypesForAuthenticatedUser(), properties, singletonList("progress"), Integer.MAX_VALUE);
    }

    // Phase and task views are filtered by the task types the authenticated user may access,
    // fetched on every call.
    private PhaseFullView getPhaseFullView(Phase phase) {
        return phaseViewConverter.toFullView(phase, taskAccessService.getAllowedTaskTypesForAuthenticatedUser());
    }

    private TaskFullView getTaskFullView(Task task) {
        return tasksViewConverter.toFullView(task, taskAccessService.getAllowedTaskTypesForAuthenticatedUser());
    }

}

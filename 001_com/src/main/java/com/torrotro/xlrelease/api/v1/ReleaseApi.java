/*
 * Serves the REST resource under /api/v1/releases and a matching Java API: the same class handles
 * release reading, searching, starting, updating, aborting, resuming, restarting and deleting,
 * plus attachments, variables and teams. Most handlers first check access through the
 * PermissionChecker and then delegate, with state changes going to ReleaseActorService, searches
 * to ReleaseSearchService, and variable and team work to VariableComponent and TeamFacade.
 * Java-only overloads fill in defaults or pull ids out of domain objects and then call an HTTP
 * method, so they share its checks. Actor failures reported as IllegalStateException reach callers
 * as IncorrectArgumentException.
 */
package com.torrotro.xlrelease.api.v1;

import com.codahale.metrics.annotation.Timed;
import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;
import com.torrotro.deployit.checks.Checks.IncorrectArgumentException;
import com.torrotro.deployit.core.rest.resteasy.Workdir;
import com.torrotro.deployit.core.rest.resteasy.WorkdirHolder;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.repository.WorkDirContext;
import com.torrotro.deployit.security.permission.PlatformPermissions;
import com.torrotro.xlplatform.documentation.PublicApi;
import com.torrotro.xlplatform.documentation.PublicApiMember;
import com.torrotro.xlplatform.documentation.ShowOnlyPublicApiMembers;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.api.ApiService;
import com.torrotro.xlrelease.api.utils.ResponseHelper;
import com.torrotro.xlrelease.api.v1.forms.AbortRelease;
import com.torrotro.xlrelease.api.v1.forms.ReleaseOrderMode;
import com.torrotro.xlrelease.api.v1.forms.ReleasesFilters;
import com.torrotro.xlrelease.api.v1.forms.VariableOrValue;
import com.torrotro.xlrelease.api.v1.views.TeamView;
import com.torrotro.xlrelease.domain.Attachment;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.Page;
import com.torrotro.xlrelease.repository.PhaseVersion;
import com.torrotro.xlrelease.rest.AllCILevels;
import com.torrotro.xlrelease.search.ReleaseCountResults;
import com.torrotro.xlrelease.search.ReleaseFullSearchResult;
import com.torrotro.xlrelease.search.ReleaseSearchResult;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.authentication.AuthenticationService;
import com.torrotro.xlrelease.security.XLReleasePermissions;
import com.torrotro.xlrelease.service.AttachmentService;
import com.torrotro.xlrelease.service.FolderVariableService;
import com.torrotro.xlrelease.service.ReleaseSearchService;
import com.torrotro.xlrelease.service.ReleaseService;
import com.torrotro.xlrelease.service.RestartPhasesException;
import com.torrotro.xlrelease.service.VariableService;
import com.torrotro.xlrelease.user.User;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

import static com.torrotro.deployit.checks.Checks.checkArgument;
import static com.torrotro.deployit.checks.Checks.checkNotNull;
import static com.torrotro.xlrelease.variable.VariableHelper.getStringVariableValues;
import static java.lang.String.format;

/**
 * JSON is consumed and produced by default, and downloadAttachment overrides this with an octet
 * stream. The path regexes route requests by id shape: a segment ending in Release, an /archived/
 * prefix, a /Variable segment or an /Attachment segment.
 */
@Path("/api/v1/releases")
@Consumes("application/json")
@Produces("application/json")
@AllCILevels
@Controller
@PublicApi
@ShowOnlyPublicApiMembers
public class ReleaseApi implements ApiService {
    private static final Logger logger = LoggerFactory.getLogger(ReleaseApi.class);

    public static final String SERVICE_NAME = "releaseApi";

    private static final long DEFAULT_RESULTS_PER_PAGE = 100L;
    private static final long DEFAULT_PAGE = 0L;
    /**
     * These are the query parameter names for the archive side of fullSearchReleases, paged
     * separately from the current releases.
     */
    private static final String ARCHIVE_PAGE = "archivePage";
    private static final String ARCHIVE_RESULTS_PER_PAGE = "archiveResultsPerPage";

    /**
     * Authorization for the release endpoints below goes through this checker before the service
     * call that reads or changes data.
     */
    private PermissionChecker permissions;
    private ReleaseService releaseService;
    private ReleaseSearchService releaseSearchService;
    private ReleaseActorService releaseActorService;
    private VariableComponent variableComponent;
    private TeamFacade teamFacade;
    private AttachmentService attachmentService;
    private VariableService variableService;
    private FolderVariableService folderVariableService;
    private AuthenticationService authenticationService;

    @Autowired
    public ReleaseApi(PermissionChecker permissions, ReleaseService releaseService,
                      ReleaseSearchService releaseSearchService, VariableComponent variableComponent,
                      ReleaseActorService releaseActorService, TeamFacade teamFacade,
                      AttachmentService attachmentService, VariableService variableService,
                      FolderVariableService folderVariableService, AuthenticationService authenticationService) {
        this.permissions = permissions;
        this.releaseService = releaseService;
        this.releaseSearchService = releaseSearchService;
        this.releaseActorService = releaseActorService;
        this.variableComponent = variableComponent;
        this.teamFacade = teamFacade;
        this.attachmentService = attachmentService;
        this.variableService = variableService;
        this.folderVariableService = folderVariableService;
        this.authenticationService = authenticationService;
    }

    @Override
    public String serviceName() {
        return SERVICE_NAME;
    }

    /**
     * The work directory is cleaned only when an exception occurs, because the file is read later:
     * the StreamingOutput built below runs while the response body is written, after this method
     * has returned.
     */
    @GET
    @Workdir(
            prefix = "download",
            clean = Workdir.Clean.ONLY_ON_EXCEPTION
    )
    @Path("attachments/{attachmentId:.*/Attachment[^/]*}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @Timed
    public Response downloadAttachment(@PathParam("attachmentId") final String attachmentId) {
        // Access is checked against the release id derived from the attachment id, before the
        // attachment is loaded. The lookup also finds attachments of archived releases.
        permissions.checkView(Ids.releaseIdFrom(attachmentId));
        final Attachment attachment = attachmentService.findByIdIncludingArchived(attachmentId);

        // The lambda captures the attachment and opens the file only when the container writes the
        // body. Try-with-resources closes the input stream, and the finally block flushes whatever
        // was copied even if the copy throws.
        final StreamingOutput output = outputStream -> {
            try (InputStream inputStream = attachment.getFile().getInputStream()) {
                ByteStreams.copy(inputStream, outputStream);
            } finally {
                outputStream.flush();
            }
        };
        final String fileName = attachment.getFile().getName();

        // Return completely constructed Response
        return ResponseHelper.streamFile(fileName, output, attachment.getContentType());
    }

    /**
     * This Java-API counterpart of downloadAttachment reads the whole file into a byte array, so
     * memory use grows with the attachment size.
     */
    @PublicApiMember
    @Timed
    public byte[] getAttachment(String attachmentId) throws IOException {
        permissions.checkView(Ids.releaseIdFrom(attachmentId));
        // initWorkdir sets up the directory that WorkDirContext.get then returns, so the two calls
        // must stay in this order.
        WorkdirHolder.initWorkdir("download");
        WorkDir workDir = WorkDirContext.get();

        try (InputStream inputStream = attachmentService.findByIdIncludingArchived(attachmentId).getFile().getInputStream()) {
            return ByteStreams.toByteArray(inputStream);
        } finally {
            // The work directory opened by initWorkdir is deleted in finally, whether the lookup or
            // the read succeeded or threw, because no request filter cleans it up for this non-HTTP call.
            workDir.delete();
        }
    }

    @POST
    @Timed
    @Path("count")
    public ReleaseCountResults countReleases(ReleasesFilters releasesFilters) {
        // A request without a body is counted with a default ReleasesFilters rather than failing
        // on null.
        if (null == releasesFilters) {
            releasesFilters = new ReleasesFilters();
        }
        return releaseSearchService.count(releasesFilters);
    }

    @POST
    @Path("search")
    @PublicApiMember
    @Timed
    public List<Release> searchReleases(ReleasesFilters releasesFilters,
                                        @DefaultValue("0") @QueryParam("page") Long page,
                                        @DefaultValue("100") @QueryParam("resultsPerPage") Long resultsPerPage
    ) {
        // The limit is checked before the body is examined. For example, resultsPerPage=150 is
        // rejected and 100 is accepted; page is not bounded here.
        checkArgument(resultsPerPage <= 100, "Number of results per page cannot be more than 100");
        if (null == releasesFilters) {
            releasesFilters = new ReleasesFilters();
        }
        return releaseSearchService.search(releasesFilters, page, resultsPerPage).getReleases();
    }

    /**
     * This uses page 0 and 100 results, the same values an HTTP caller gets by default.
     */
    @PublicApiMember
    @Timed
    public List<Release> searchReleases(ReleasesFilters releasesFilters) {
        return searchReleases(releasesFilters, DEFAULT_PAGE, DEFAULT_RESULTS_PER_PAGE);
    }

    @POST
    @Timed
    @Path("fullSearch")
    public ReleaseFullSearchResult fullSearchReleases(
        @QueryParam("page") Long page,
        @QueryParam(ARCHIVE_PAGE) Long archivePage,
        @QueryParam("resultsPerPage") Long resultsPerPage,
        @QueryParam(ARCHIVE_RESULTS_PER_PAGE) Long archiveResultsPerPage,
        ReleasesFilters releasesFilters
    ) {
        // Missing page or size values reach Page.parse as empty Optionals, so its own defaults
        // apply to the current-release page.
        Page pageForCurrent = Page.parse(Optional.ofNullable(page), Optional.ofNullable(resultsPerPage), Optional.empty());
        // The archive page size falls back to resultsPerPage when archiveResultsPerPage is absent.
        // For example, resultsPerPage=20 with no archive size gives an archive page of 20. The map
        // to Optional<Object> makes both branches the same type for orElse.
        Optional<Object> archiveSize = Optional.ofNullable(archiveResultsPerPage).<Optional<Object>>map(Optional::of).orElse(Optional.ofNullable(resultsPerPage));
        // The archive page index falls back the same way. For example, page=3 alone also requests
        // archive page 3.
        Optional<Object> archiveOrCurrentPage = Optional.ofNullable(archivePage).<Optional<Object>>map(Optional::of).orElse(Optional.ofNullable(page));
        Page pageForArchive = Page.parse(archiveOrCurrentPage, archiveSize, Optional.empty());
        return releaseSearchService.fullSearch(releasesFilters, pageForCurrent, pageForArchive);
    }

    @GET
    @Path("/")
    @PublicApiMember
    @Timed
    public List<Release> getReleases(@DefaultValue("0") @QueryParam("page") Long page,
                                     @DefaultValue("100") @QueryParam("resultsPerPage") Long resultsPerPage,
                                     @DefaultValue("1") @QueryParam("depth") Integer depth) {
        // The same 100-result cap as searchReleases applies. The depth value is passed to the
        // search unchanged.
        checkArgument(resultsPerPage <= 100, "Number of results per page cannot be more than 100");

        //only planned and active releases are returned, ordered by start date.
        ReleasesFilters filters = new ReleasesFilters();
        filters.setPlanned(true);
        filters.setActive(true);
        filters.setOrderBy(ReleaseOrderMode.start_date);
        ReleaseSearchResult searchResult = releaseSearchService.search(filters, page, resultsPerPage, depth);
        return searchResult.getReleases();
    }

    @PublicApiMember
    @Timed
    public List<Release> getReleases() {
        // The Java overload passes Integer.MAX_VALUE as the depth, unlike the HTTP default of 1.
        return getReleases(DEFAULT_PAGE, DEFAULT_RESULTS_PER_PAGE, Integer.MAX_VALUE);
    }

    /**
     * The negative lookahead rejects any id containing "archived" before the Release segment, so
     * /archived/... requests go to getArchivedRelease instead of this method.
     */
    @GET
    @Path("/{releaseId:((?!archived).)*Release[^/]*}")
    @PublicApiMember
    @Timed
    public Release getRelease(@PathParam("releaseId") String releaseId) {
        // Unlike the attachment check, the view check here runs on the loaded Release object, so
        // the lookup happens first.
        Release release = releaseService.findById(releaseId);
        permissions.checkView(release);
        return release;
    }

    @GET
    @Path("/archived/{releaseId:.*Release[^/]*}")
    @PublicApiMember
    @Timed
    public Release getArchivedRelease(@PathParam("releaseId") String releaseId) {
        Release release = releaseService.findByIdInArchive(releaseId);
        permissions.checkView(release);
        return release;
    }

    @GET
    @Path("/{releaseId:.*Release[^/]*}/active-tasks")
    @PublicApiMember
    @Timed
    public List<Task> getActiveTasks(@PathParam("releaseId") String releaseId) {
        Release release = releaseService.findById(releaseId);
        permissions.checkView(release);
        return release.getActiveTasks();
    }

    @POST
    @Path("/{releaseId:.*Release[^/]*}/start")
    @PublicApiMember
    @Timed
    public Release start(@PathParam("releaseId") String releaseId) {
        // The START_RELEASE permission is checked before the template test, so a caller without
        // the permission is refused before anything about the id is revealed. A template id fails
        // through checkArgument with the formatted message.
        permissions.check(XLReleasePermissions.START_RELEASE, releaseId);
        checkArgument(!releaseService.isTemplate(releaseId), format("Could not start %s because it is a template.", releaseId));

        // An IllegalStateException from the actor is logged with its stack trace and rethrown as
        // IncorrectArgumentException carrying only the message.
        try {
            return releaseActorService.startRelease(releaseId, User.AUTHENTICATED_USER);
        } catch (IllegalStateException e) {
            logger.error("Could not start release " + releaseId, e);
            throw new IncorrectArgumentException(e.getMessage());
        }
    }

    @PUT
    @Path("/{releaseId:.*Release[^/]*}")
    @Timed
    public Release updateRelease(@PathParam("releaseId") String releaseId, Release release) {
        permissions.checkEdit(releaseId);

        return releaseActorService.updateRelease(releaseId, release);
    }

    @PublicApiMember
    @Timed
    public Release updateRelease(Release release) {
        // The id is taken from the release object itself, so it must be set before the call.
        return updateRelease(release.getId(), release);
    }

    @DELETE
    @Path("/{releaseId:.*Release[^/]*}")
    @PublicApiMember
    @Timed
    public void delete(@PathParam("releaseId") String releaseId) {
        // Deletion requires the platform-wide ADMIN permission rather than a permission on the
        // given release.
        permissions.check(PlatformPermissions.ADMIN);
        releaseActorService.deleteRelease(releaseId);
    }

    @POST
    @Path("/{releaseId:.*Release[^/]*}/abort")
    @Timed
    public Release abort(@PathParam("releaseId") String releaseId, AbortRelease abortRelease) {
        // The permission is checked here and again in the Java overload this method delegates to.
        // The HTTP body supplies only the abort comment.
        permissions.check(XLReleasePermissions.ABORT_RELEASE, releaseId);
        return abort(releaseId, abortRelease.getAbortComment());
    }

    @PublicApiMember
    @Timed
    public Release abort(String releaseId, String abortComment) {
        permissions.check(XLReleasePermissions.ABORT_RELEASE, releaseId);
        return releaseActorService.abortRelease(releaseId, abortComment);
    }

    @GET
    @Path("/byTitle")
    @PublicApiMember
    @Timed
    public List<Release> searchReleasesByTitle(@QueryParam("releaseTitle") String releaseTitle) {
        // Both a null and an empty title are rejected before any search runs. The remaining
        // arguments are fixed at 0 and Integer.MAX_VALUE.
        checkArgument(!Strings.isNullOrEmpty(releaseTitle), "Query parameter releaseTitle must be provided");
        return releaseSearchService.searchReleasesByTitle(releaseTitle, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    @GET
    @Path("/{releaseId:.*Release[^/]*}/variables")
    @PublicApiMember
    @Timed
    public List<Variable> getVariables(@PathParam("releaseId") String releaseId) {
        return variableComponent.getVariables(releaseId);
    }

    @GET
    @Path("/{releaseId:.*Release[^/]*}/variableValues")
    @PublicApiMember
    @Timed
    public Map<String, String> getVariableValues(@PathParam("releaseId") String releaseId) {
        // The values are gathered in a fixed order: global variables first, then variables from
        // the folder ancestry of the release, then the release's own variables. The combined list
        // is then turned into a string map by getStringVariableValues.
        List<Variable> variables = variableService.findGlobalVariablesOrEmpty().getVariables();
        // The folder id is derived from the release id string, so no folder or release is loaded
        // to find it.
        List<Variable> folderVariables = folderVariableService.getAllFromAncestry(Ids.findFolderId(releaseId)).getVariables();
        variables.addAll(folderVariables);
        variables.addAll(variableComponent.getVariables(releaseId));
        return getStringVariableValues(variables);
    }

    /**
     * Variable ids are recognised by a /Variable segment, which keeps these GET and DELETE routes
     * apart from the Release routes on the same base path.
     */
    @GET
    @Path("/{variableId:.*/Variable[^/]*}")
    @PublicApiMember
    @Timed
    public Variable getVariable(@PathParam("variableId") String variableId) {
        return variableComponent.getVariable(variableId);
    }

    @GET
    @Path("/{variableId:.*/Variable[^/]*}/possibleValues")
    @PublicApiMember
    @Timed
    public Collection<Object> getVariablePossibleValues(@PathParam("variableId") String variableId) {
        return variableComponent.getVariablePossibleValues(variableId);
    }

    @GET
    @Path("/{variableId:.*/Variable[^/]*}/used")
    @PublicApiMember
    @Timed
    public Boolean isVariableUsed(@PathParam("variableId") String variableId) {
        return variableComponent.isVariableUsed(variableId);
    }

    @POST
    @Path("/{variableId:.*/Variable[^/]*}/replace")
    @PublicApiMember
    @Timed
    public void replaceVariable(@PathParam("variableId") String variableId, VariableOrValue variableOrValue) {
        variableComponent.replaceVariable(variableId, variableOrValue);
    }

    @DELETE
    @Path("/{variableId:.*/Variable[^/]*}")
    @PublicApiMember
    @Timed
    public void deleteVariable(@PathParam("variableId") String variableId) {
        variableComponent.deleteVariable(variableId);
    }

    /**
     * The lazy .*? matches any id before /variables, including ids with several slash-separated
     * segments.
     */
    @POST
    @Path("/{releaseId:.*?}/variables")
    @PublicApiMember
    @Timed
    public Variable createVariable(@PathParam("releaseId") String releaseId, com.torrotro.xlrelease.api.v1.forms.Variable variable) {
        return variableComponent.createVariable(releaseId, variable);
    }

    @PUT
    @Path("/{releaseId:.*?}/variables")
    @PublicApiMember
    @Timed
    public List<Variable> updateVariables(@PathParam("releaseId") String releaseId, List<Variable> variables) {
        return variableComponent.updateVariables(releaseId, variables);
    }

    @PUT
    @Path("/{variableId:.*/Variable[^/]*}")
    @Timed
    public Variable updateVariable(@PathParam("variableId") String variableId, Variable variable) {
        return variableComponent.updateVariable(variableId, variable);
    }

    /**
     * As with updateRelease, the target id comes from the object passed in.
     */
    @PublicApiMember
    @Timed
    public Variable updateVariable(Variable variable) {
        return variableComponent.updateVariable(variable.getId(), variable);
    }


    @GET
    @Path("/permissions")
    @PublicApiMember
    @Timed
    public List<String> getPermissions() {
        // The result is the fixed list of release permission names from XLReleasePermissions and
        // does not depend on any release.
        return XLReleasePermissions.getReleasePermissions();
    }

    @GET
    @Path("/{releaseId:.*Release[^/]*}/teams")
    @PublicApiMember
    @Timed
    public List<TeamView> getTeams(@PathParam("releaseId") String releaseId) {
        return teamFacade.getTeams(releaseId);
    }

    @POST
    @Path("/{releaseId:.*Release[^/]*}/teams")
    @PublicApiMember
    @Timed
    public List<TeamView> setTeams(@PathParam("releaseId") String releaseId, List<TeamView> teamViews) {
        return teamFacade.setTeams(releaseId, teamViews);
    }

    @POST
    @Path("/{releaseId:.*Release[^/]*}/resume")
    @PublicApiMember
    @Timed
    public Release resume(@PathParam("releaseId") String releaseId) {
        // Resuming needs only edit permission. Actor failures are translated the same way as in
        // start.
        permissions.checkEdit(releaseId);

        try {
            return releaseActorService.resume(releaseId);
        } catch (IllegalStateException e) {
            logger.error("Could not resume release " + releaseId, e);
            throw new IncorrectArgumentException(e.getMessage());
        }
    }

    @POST
    @Path("/{releaseId:.*Release[^/]*}/restart")
    @Timed
    public Release restartPhases(@PathParam("releaseId") String releaseId, @QueryParam("fromPhaseId") String phaseId, @QueryParam("fromTaskId") String taskId, @QueryParam("phaseVersion") PhaseVersion phaseVersion, @QueryParam("resume") boolean resumeRelease) {
        // All four identifiers are required. The resume flag is a primitive, so a request that
        // omits it gets false.
        checkNotNull(releaseId, "releaseId");
        checkNotNull(phaseId, "fromPhaseId");
        checkNotNull(taskId, "fromTaskId");
        checkNotNull(phaseVersion, "phaseVersion");
        permissions.checkEdit(releaseId);
        // A running script task's script restarts through its script service once the script has ended.
        if (authenticationService.hasScriptTask() && authenticationService.getCurrentScriptTask().isInProgress()) {
            // The exception carries all five arguments of the request instead of restarting the
            // phases now.
            throw new RestartPhasesException(releaseId, phaseId, taskId, phaseVersion, resumeRelease);
        }

        try {
            // The failure translation matches start and resume. The object-based restartPhase
            // overloads below all end up here, so they share these permission and script-task
            // checks.
            return releaseActorService.restartPhase(releaseId, phaseId, taskId, phaseVersion, resumeRelease);
        } catch (IllegalStateException e) {
            logger.error("Could not restart phases of release " + releaseId, e);
            throw new IncorrectArgumentException(e.getMessage());
        }
    }

    @PublicApiMember
    @Timed
    public Release restartPhase(Release release) {
        // This delegates with resumeRelease set to false.
        return restartPhase(release, false);
    }

    @PublicApiMember
    public Release restartPhase(Release release, boolean resumeRelease) {
        checkNotNull(release, "given release");
        // Without a current phase there is nothing to restart from. The title is only used to fill
        // the error message.
        checkArgument(release.hasCurrentPhase(), "Release '%s' must have a current phase in order to restart phases", release.getTitle());
        checkArgument(!release.getCurrentPhase().getTasks().isEmpty(), "The given release does not have any task");
        // The restart begins at the first task of the current phase, with PhaseVersion.ALL. The
        // empty-tasks check above guarantees that getTask(0) exists.
        return restartPhase(release, release.getCurrentPhase(), release.getCurrentPhase().getTask(0), PhaseVersion.ALL, resumeRelease);
    }

    @PublicApiMember
    @Timed
    public Release restartPhase(Release release, Phase phase) {
        // The phase version defaults to PhaseVersion.ALL, and resuming stays off.
        return restartPhase(release, phase, PhaseVersion.ALL);
    }

    @PublicApiMember
    public Release restartPhase(Release release, Phase phase, PhaseVersion phaseVersion) {
        checkNotNull(release, "given release");
        checkNotNull(phase, "given phase");
        // The restart point is the phase's first task, so a phase with no tasks is rejected
        // instead of failing on getTask(0).
        checkArgument(!phase.getTasks().isEmpty(), "The release with given phase does not have any task");
        return restartPhases(release.getId(), phase.getId(), phase.getTask(0).getId(), phaseVersion, false);
    }

    @PublicApiMember
    @Timed
    public Release restartPhase(Release release, Phase phase, Task task) {
        // The phase version defaults to PhaseVersion.ALL.
        return restartPhase(release, phase, task, PhaseVersion.ALL);
    }

    @PublicApiMember
    public Release restartPhase(Release release, Phase phase, Task task, PhaseVersion phaseVersion) {
        checkNotNull(release, "given release");
        checkNotNull(phase, "given phase");
        checkNotNull(task, "given task");
        // This overload always passes false for resumeRelease. Only the five-argument overload
        // below lets a caller resume after the restart.
        return restartPhases(release.getId(), phase.getId(), task.getId(), phaseVersion, false);
    }

    @PublicApiMember
    public Release restartPhase(Release release, Phase phase, Task task, PhaseVersion phaseVersion, boolean resumeRelease) {
        checkNotNull(release, "given release");
        checkNotNull(phase, "given phase");
        checkNotNull(task, "given task");
        return restartPhases(release.getId(), phase.getId(), task.getId(), phaseVersion, resumeRelease);
    }
}

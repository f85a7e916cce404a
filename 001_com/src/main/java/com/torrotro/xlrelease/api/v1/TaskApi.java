package com.torrotro.xlrelease.api.v1;

import com.codahale.metrics.annotation.Timed;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlplatform.documentation.PublicApi;
import com.torrotro.xlplatform.documentation.PublicApiMember;
import com.torrotro.xlplatform.documentation.ShowOnlyPublicApiMembers;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.api.ApiService;
import com.torrotro.xlrelease.api.v1.forms.Comment;
import com.torrotro.xlrelease.api.v1.forms.Condition;
import com.torrotro.xlrelease.api.v1.forms.StartTask;
import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.domain.Attachment;
import com.torrotro.xlrelease.domain.Dependency;
import com.torrotro.xlrelease.domain.GateCondition;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.UserInputTask;
import com.torrotro.xlrelease.domain.tasks.TaskUpdateDirective;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.TaskRepository;
import com.torrotro.xlrelease.repository.query.ResolveOptions;
import com.torrotro.xlrelease.rest.AllCILevels;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.TaskGranularPermissions;
import com.torrotro.xlrelease.security.authentication.AuthenticationService;
import com.torrotro.xlrelease.service.GateConditionService;
import com.torrotro.xlrelease.service.ReleaseService;
import com.torrotro.xlrelease.service.UploadService;
import com.torrotro.xlrelease.user.User;
import com.torrotro.xlrelease.variable.VariableHelper;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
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
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

import static com.torrotro.deployit.checks.Checks.checkArgument;
import static com.torrotro.deployit.checks.Checks.checkNotNull;
import static com.torrotro.xlrelease.repository.Ids.releaseIdFrom;

/**
 * The Task REST API provides operations that modify a Task.
 */
@Path("/api/v1/tasks/")
@AllCILevels
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Controller
@PublicApi
@ShowOnlyPublicApiMembers
public class TaskApi implements ApiService {
    private static final Logger logger = LoggerFactory.getLogger(TaskApi.class);

    public static final String SERVICE_NAME = "taskApi";
    private ReleaseActorService releaseActorService;
    private GateConditionService gateConditionService;
    private TaskRepository taskRepository;
    private PermissionChecker permissions;
    private TaskGranularPermissions taskPermissionChecker;
    private ReleaseService releaseService;
    private UploadService uploadService;
    private AuthenticationService authenticationService;

    @Autowired
    public TaskApi(ReleaseActorService releaseActorService, TaskRepository taskRepository, PermissionChecker permissions, TaskGranularPermissions taskPermissionChecker, GateConditionService gateConditionService, UploadService uploadService, ReleaseService releaseService, AuthenticationService authenticationService) {
        this.releaseActorService = releaseActorService;
        this.taskRepository = taskRepository;
        this.permissions = permissions;
        this.taskPermissionChecker = taskPermissionChecker;
        this.gateConditionService = gateConditionService;
        this.uploadService = uploadService;
        this.releaseService = releaseService;
        this.authenticationService = authenticationService;
    }

    @Override
    public String serviceName() {
        return SERVICE_NAME;
    }

    /**
     * POST /api/v1/tasks/{taskId}/attachments
     * <p/>
     * Add attachments to a task from a multipart form upload.
     *
     * @param taskId ID of the task to add the attachments to
     * @param request the multipart request carrying the files
     * @return the added attachments
     */
    @POST
    @Path("{taskId:.*/Task[^/]*}/attachments")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Timed
    public List<Attachment> addAttachments(@PathParam("taskId") String taskId, @Context HttpServletRequest request) throws IOException {
        // Permission is checked before the request body is read, so an unauthorised caller never
        // has the upload consumed.
        permissions.checkIsAllowedToEditAttachmentsOnTask(taskId);

        ServletFileUpload upload = new ServletFileUpload();
        // Caps the whole multipart request at the configured server upload limit; an oversized
        // body makes the iterator fail with FileUploadException, which is turned into a 400 below.
        upload.setSizeMax(XlrConfig.getInstance().server().upload().maxSizeBytes());
        try {
            FileItemIterator fileItems = upload.getItemIterator(request);
            List<Attachment> attachments = uploadService.addAttachment(taskId, fileItems);
            // An empty list means the form held no file parts (for example only plain fields), so
            // the call is rejected with a 400 instead of succeeding with nothing attached.
            if (attachments.isEmpty()) {
                logger.debug("No attachments uploaded caused by incorrect form body");
                throw new BadRequestException("Expected file upload");
            }
            return attachments;
        } catch (FileUploadException ex) {
            throw new BadRequestException(ex);
        }
    }

    /**
     * Uploads the attachment specified by the file name and byte array to the task specified by the id.
     *
     * @param taskId ID of the task to add the attachment to
     * @param fileName the name of the file
     * @param fileByteArray the file as a byte array
     */
    @PublicApiMember
    @Timed
    public Attachment addAttachment(String taskId, String fileName, byte[] fileByteArray) throws IOException {
        // Same attachment-edit check as the REST upload; this overload takes the bytes directly,
        // so no size limit or multipart parsing applies here.
        permissions.checkIsAllowedToEditAttachmentsOnTask(taskId);
        return uploadService.addAttachment(taskId, fileName, fileByteArray);
    }

    /**
     * DELETE /api/v1/tasks/{taskId}/attachments/{attachmentId}
     * <p/>
     * Delete attachment.
     */
    @DELETE
    @Path("{taskId:.*/Task[^/]*}/attachments/{attachmentId:.*/Attachment[^/]*}")
    @PublicApiMember
    @Timed
    public void deleteAttachment(@PathParam("taskId") String taskId, @PathParam("attachmentId") String attachmentId) {
        // The release id is derived from the task id path, since attachment deletion is dispatched
        // per release.
        String releaseId = releaseIdFrom(taskId);
        permissions.checkIsAllowedToEditAttachmentsOnTask(taskId);
        releaseActorService.deleteAttachmentFromTask(releaseId, taskId, attachmentId);
    }

    /**
     * GET /api/v1/tasks/{id}
     * <p/>
     * Retrieve a task by id.
     *
     * @param taskId ID of the task
     * @return Task
     */
    @GET
    @Path("/{taskId:.*/Task[^/]*}")
    @PublicApiMember
    @Timed
    public Task getTask(@PathParam("taskId") String taskId) {
        // Only view permission on the owning release is checked; the task is then loaded by id
        // without a further per-task check.
        permissions.checkView(releaseIdFrom(taskId));
        return taskRepository.findById(taskId);
    }

    /**
     * POST /api/v1/tasks/{id}/copy?targetContainerId=_&targetPosition=_
     * <p/>
     * Copies a task to a new position.
     *
     * @param taskId The ID of the task to copy
     * @param targetContainerId The ID of the phase to copy the task to
     * @param targetPosition The position to insert the copy in the phase
     * @return Task
     */
    @POST
    @Path("{taskId:.*/Task[^/]*}/copy")
    @PublicApiMember
    @Timed
    public Task copyTask(@PathParam("taskId") String taskId, @QueryParam("targetContainerId") String targetContainerId, @QueryParam("targetPosition") int targetPosition) {
        // Copy permission is checked on the source release only; targetContainerId is passed on
        // unchecked here. targetPosition is a primitive int, so a missing query parameter arrives
        // as 0.
        String releaseId = releaseIdFrom(taskId);
        permissions.checkCopyTask(releaseId);
        return releaseActorService.copyTask(taskId, targetContainerId, targetPosition);
    }

    /**
     * PUT /api/v1/tasks/{taskId}
     * <p/>
     * Update a task by id.
     *
     * @param taskId ID of the task
     * @param task The updated task
     * @return Task
     */
    @PUT
    @Path("/{taskId:.*/Task[^/]*}")
    @Timed
    public Task updateTask(@PathParam("taskId") String taskId, Task task) {
        // A minimal release load is enough because it is only used to work out which parts of the
        // task this user may change.
        Release release = releaseService.findById(releaseIdFrom(taskId), ResolveOptions.MINIMAL());
        // The directives limit what updateTask applies, so a user with partial rights gets a
        // partial update instead of a rejection.
        Set<TaskUpdateDirective> directives = taskPermissionChecker.getUpdateDirectives(release);
        return releaseActorService.updateTask(taskId, task, directives);
    }

    /**
     * Update this task.
     *
     * @param task The updated task
     * @return the updated task
     */
    @PublicApiMember
    @Timed
    public Task updateTask(Task task) {
        // Relies on the task carrying its own id; a task without one gives a null id to the REST
        // overload.
        return updateTask(task.getId(), task);
    }

    /**
     * POST /api/v1/tasks/{taskId}/changeType?targetType=<Type>
     * <p/>
     * Change the type of an existing task.
     *
     * @param taskId ID of the task
     * @param targetType Type to convert to
     * @return The task with the new type
     */
    @POST
    @Path("{taskId:.*/Task[^/]*}/changeType")
    @PublicApiMember
    @Timed
    public Task changeTaskType(@PathParam("taskId") String taskId, @QueryParam("targetType") String targetType) {
        // Rejects a null or empty targetType before any permission lookup or type parsing.
        checkArgument(!Strings.isNullOrEmpty(targetType), "Query parameter targetType must be provided");
        permissions.checkEditTask(releaseIdFrom(taskId));
        // Type.valueOf resolves the name against registered types; an unknown name fails there,
        // not in this method.
        return releaseActorService.changeTaskType(taskId, Type.valueOf(targetType));
    }

    /**
     * POST /api/v1/tasks/{containerId}/tasks
     * <p/>
     * Create a new task in a container.
     *
     * @param containerId The container id to create a task in (releaseId or phaseId)
     * @param task The new task
     * @return Task
     */
    @POST
    @Path("/{containerId:.*?}/tasks")
    @PublicApiMember
    @Timed
    public Task addTask(@PathParam("containerId") String containerId, Task task) {
        // containerId may be a release or a phase id, and the release id is taken from it either
        // way so all checks apply to the owning release.
        String releaseId = Ids.releaseIdFrom(containerId);
        permissions.checkView(releaseId);
        permissions.checkEdit(releaseId);
        permissions.checkEditTask(releaseId);
        // Each extra check applies only when the new task uses that feature, so plain tasks need
        // only view, edit and edit-task rights.
        if (task.isLocked()) {
            permissions.checkLockTaskPermission(releaseId);
        }
        if (task.getPrecondition() != null) {
            permissions.checkEditPreconditionPermission(releaseId);
        }
        // Any of the three recovery settings counts as failure handling and needs the
        // failure-handler permission.
        if (task.getFailureHandler() != null || task.isTaskFailureHandlerEnabled() || task.getTaskRecoverOp() != null) {
            permissions.checkEditFailureHandlerPermission(releaseId);
        }
        return releaseActorService.createTask(containerId, task, null);
    }


    /**
     * POST /api/v1/tasks/{taskId}/complete
     * <p/>
     * Complete task.
     *
     * @param taskId ID of the task to complete
     * @param comment Comment to add to task
     * @return Completed Task
     */
    @POST
    @Path("/{taskId:.*/Task[^/]*}/complete")
    @PublicApiMember
    @Timed
    public Task completeTask(@PathParam("taskId") String taskId, Comment comment) {
        // A null body is rejected, but unlike abort, retry and reopen, an empty comment text is
        // allowed through here.
        checkNotNull(comment, "Comment is mandatory when completing a task.");
        permissions.checkTaskTransitionPermission(taskId);
        // For user input tasks, completion is refused while any required variable still has no
        // value; other task types always pass.
        checkArgument(areAllRequiredVariablesSet(taskId), "All required values must be set before completing the task");
        return releaseActorService.completeTask(taskId, comment.getComment());
    }

    /**
     * Completes this task.
     *
     * @param taskId The id of the task to complete
     * @param comment A comment explaining why you are completing this task
     * @return The completed task
     */
    @PublicApiMember
    @Timed
    public Task completeTask(String taskId, String comment) {
        // The String overload is stricter than the REST one: an empty comment is rejected, not
        // just a null.
        checkArgument(!Strings.isNullOrEmpty(comment), "Comment is mandatory when completing a task.");
        permissions.checkTaskTransitionPermission(taskId);
        checkArgument(areAllRequiredVariablesSet(taskId), "All required values must be set before completing the task");
        return releaseActorService.completeTask(taskId, comment);
    }

    /**
     * Loads the task again by id; a task that is not a UserInputTask counts as having all required
     * variables set.
     */
    private boolean areAllRequiredVariablesSet(String taskId) {
        Task task = taskRepository.findById(taskId);
        return !isUserInputTask(task) || ((UserInputTask) task).getVariables().stream()
                .noneMatch(v -> v.getRequiresValue() && v.isValueEmpty());
    }

    private boolean isUserInputTask(Task task) {
        return task instanceof UserInputTask;
    }

    /**
     * POST /api/v1/tasks/{taskId}/skip
     * <p/>
     * Skip task. The task has to be in a valid state to be skipped.
     *
     * @param taskId ID of the task to skip
     * @param comment Comment to add to task
     * @return Skipped Task
     */
    @POST
    @Path("/{taskId:.*/Task[^/]*}/skip")
    @PublicApiMember
    @Timed
    public Task skipTask(@PathParam("taskId") String taskId, Comment comment) {
        // Only a null body is rejected; an empty comment text is passed on to the skip.
        checkNotNull(comment, "Comment is mandatory when skipping a task.");
        permissions.checkTaskTransitionPermission(taskId);
        return releaseActorService.skipTask(taskId, comment.getComment(), User.AUTHENTICATED_USER);
    }

    /**
     * Skips this task. The task must be in a valid state in order to be skipped.
     *
     * @param taskId The ID of the task to skip
     * @param comment A comment explaining why this task must be skipped
     * @return The skipped task
     */
    @PublicApiMember
    @Timed
    public Task skipTask(String taskId, String comment) {
        checkArgument(!Strings.isNullOrEmpty(comment), "Comment is mandatory when skipping a task.");
        permissions.checkTaskTransitionPermission(taskId);
        // When called from a running script task, that script's variable holder is synchronised
        // first so its current variable values are stored before the skip. The REST overload does
        // not do this.
        if (authenticationService.hasScriptTask() && authenticationService.hasVariablesHolderForScriptContext()) {
            authenticationService.getCurrentVariablesHolderForScriptContext().synchronize();
        }
        return releaseActorService.skipTask(taskId, comment, User.AUTHENTICATED_USER);
    }

    /**
     * POST /api/v1/tasks/{taskId}/fail
     * <p/>
     * Fails a task.
     *
     * @param taskId      ID of the task to fail
     * @param comment     Comment to add to task explaining why the task failed
     * @return Failed Task
     */
    @POST
    @Path("/{taskId:.*/Task[^/]*}/fail")
    @PublicApiMember
    @Timed
    public Task failTask(@PathParam("taskId") String taskId, Comment comment) {
        // Only the body must be present; an empty comment text is accepted on this path.
        checkNotNull(comment, "Comment is mandatory when failing a task.");
        permissions.checkTaskTransitionPermission(taskId);
        return releaseActorService.failTaskManually(taskId, comment.getComment());
    }

    /**
     * Fails this task.
     *
     * @param taskId      The ID of the task to fail
     * @param comment A comment explaining why this task failed
     * @return The failed task
     */
    @PublicApiMember
    @Timed
    public Task failTask(String taskId, String comment) {
        checkArgument(!Strings.isNullOrEmpty(comment), "Comment is mandatory when failing a task.");
        permissions.checkTaskTransitionPermission(taskId);
        return releaseActorService.failTaskManually(taskId, comment);
    }

    /**
     * POST /api/v1/tasks/{taskId}/abort
     * <p/>
     * Abort a task.
     *
     * @param taskId ID of the task to abort.
     * @param comment Comment to add to task.
     * @return Aborted Task
     */
    @POST
    @Path("/{taskId:.*/Task[^/]*}/abort")
    @PublicApiMember
    @Timed
    public Task abortTask(@PathParam("taskId") String taskId, Comment comment) {
        // The body is null-checked before the permission check and the text emptiness after it, so
        // an unauthorised caller with an empty comment gets the permission error.
        checkNotNull(comment, "Comment is mandatory when aborting a task.");
        permissions.checkTaskTransitionPermission(taskId);
        checkArgument(!Strings.isNullOrEmpty(comment.getComment()), "Comment is mandatory when aborting a task.");
        return releaseActorService.abortTask(taskId, comment.getComment());

    }

    /**
     * Abort this task.
     *
     * @param taskId The id of the task to abort.
     * @param comment A comment explaining why this task should be aborted
     * @return Aborted Task
     */
    @PublicApiMember
    @Timed
    public Task abortTask(String taskId, String comment) {
        checkArgument(!Strings.isNullOrEmpty(comment), "Comment is mandatory when aborting a task.");
        permissions.checkTaskTransitionPermission(taskId);
        return releaseActorService.abortTask(taskId, comment);
    }

    /**
     * POST /api/v1/tasks/{taskId}/retry
     * <p/>
     * Retry a task.
     *
     * @param taskId id of the task to retry
     * @param comment comment to add to task.
     * @return Retried Task
     */
    @PublicApiMember
    @POST
    @Path("/{taskId:.*/Task[^/]*}/retry")
    @Timed
    public Task retryTask(@PathParam("taskId") String taskId, Comment comment) {
        // Null body first, then permission, then non-empty text, the same order as abort.
        checkNotNull(comment, "Comment is mandatory when retrying a task.");
        permissions.checkTaskTransitionPermission(taskId);
        checkArgument(!Strings.isNullOrEmpty(comment.getComment()), "Comment is mandatory when retrying a task.");
        return releaseActorService.retryTask(taskId, comment.getComment());
    }

    /**
     * Retry this task.
     *
     * @param taskId id of the task to retry
     * @param comment comment to add to task.
     * @return Retried Task
     */
    @PublicApiMember
    @Timed
    public Task retryTask(String taskId, String comment) {
        checkArgument(!Strings.isNullOrEmpty(comment), "Comment is mandatory when retrying a task.");
        permissions.checkTaskTransitionPermission(taskId);
        return releaseActorService.retryTask(taskId, comment);
    }

    /**
     * POST /api/v1/tasks/{taskId}/startNow
     * <p/>
     * Start a pending task immediately.
     *
     * @param taskId ID of the task to start.
     * @param comment Comment to add to task.
     * @return Started Task
     */
    @PublicApiMember
    @POST
    @Path("/{taskId:.*/Task[^/]*}/startNow")
    @Timed
    public Task start(@PathParam("taskId") String taskId, Comment comment) {
        // Starting a pending task uses its own start permission, not the task transition check
        // used by complete, skip and fail.
        checkNotNull(comment, "Comment is mandatory when starting a pending task.");
        permissions.checkIsAllowedToStartTask(taskId);
        return releaseActorService.startTask(taskId, comment.getComment());
    }

    /**
     * Start a pending task with a comment immediately.
     *
     * @param taskId The id of the task to start.
     * @param comment A comment explaining why you are starting this task
     * @return The started task
     */
    @PublicApiMember
    @Timed
    public Task start(String taskId, String comment) {
        checkArgument(!Strings.isNullOrEmpty(comment), "Comment is mandatory when starting a pending task.");
        permissions.checkIsAllowedToStartTask(taskId);
        return releaseActorService.startTask(taskId, comment);
    }

    /**
     * Start a task, providing values for its variables.
     *
     * @param task The task to start
     * @param variables The variable values to start the task with
     * @return The started task
     */
    @PublicApiMember
    @Timed
    public Task start(Task task, List<Variable> variables) {
        // Wraps the variables in a StartTask so this goes through the REST start-with-input path
        // and its permission check.
        return start(task.getId(), new StartTask(variables));
    }

    /**
     * POST /api/v1/tasks/{taskId}/start
     * <p/>
     * Start a task, providing values for the task variables.
     *
     * @param taskId The id of the task to start
     * @param startTask a wrapper class containing a list of Variables
     * @return The started task
     */
    @POST
    @Path("/{taskId:.*/Task[^/]*}/start")
    @Timed
    public Task start(@PathParam("taskId") String taskId, StartTask startTask) {
        // Needs only work-on-task permission, not the start-pending permission used by startNow.
        permissions.checkIsAllowedToWorkOnTask(taskId);
        List<Variable> taskVariables = startTask.getVariables();
        return releaseActorService.startTaskWithInput(taskId, taskVariables);
    }

    /**
     * POST /api/v1/tasks/{taskId}/reopen
     * <p/>
     * Reopen task.
     *
     * @param taskId ID of the task to reopen
     * @param comment Comment to add to task
     * @return Reopened Task
     */
    @PublicApiMember
    @POST
    @Path("/{taskId:.*/Task[^/]*}/reopen")
    @Timed
    public Task reopenTask(@PathParam("taskId") String taskId, Comment comment) {
        // Permission is checked before the comment here, while the String overload checks the
        // comment first, so the error a caller sees for a bad request depends on the entry point.
        permissions.checkReopenTaskInRelease(releaseIdFrom(taskId));

        checkNotNull(comment, "Comment is mandatory when reopening a task.");
        checkArgument(!Strings.isNullOrEmpty(comment.getComment()), "Comment is mandatory when reopening a task.");
        return releaseActorService.reopenTask(taskId, comment.getComment());
    }

    /**
     * Reopens a task with a comment.
     *
     * @param taskId The id of the task to reopen
     * @param comment A comment explaining why the task should be reopened
     * @return The reopened task
     */
    @PublicApiMember
    @Timed
    public Task reopenTask(String taskId, String comment) {
        checkArgument(!Strings.isNullOrEmpty(comment), "Comment is mandatory when reopening a task.");
        permissions.checkReopenTaskInRelease(releaseIdFrom(taskId));

        return releaseActorService.reopenTask(taskId, comment);
    }

    /**
     * GET /api/v1/tasks/{taskId}/variables
     * <p/>
     * Retrieve the input variables of a task.
     *
     * @param taskId The taskId to get the variables from.
     * @return The input variables of the task
     */
    @GET
    @Path("/{taskId:.*/Task[^/]*}/variables")
    @PublicApiMember
    @Timed
    public List<Variable> getVariables(@PathParam("taskId") String taskId) {
        // The task must be loaded first because the view check takes the task itself, not its
        // release id.
        Task task = taskRepository.findById(taskId);

        permissions.checkViewTask(task);

        return task.getInputVariables();
    }

    /**
     * Adds a comment and returns the task reloaded so the new comment is included. The body is not
     * null-checked, so a missing body fails when its text is read.
     */
    @POST
    @Path("/{taskId:.*/Task[^/]*}/comment")
    @PublicApiMember
    @Timed
    public Task commentTask(@PathParam("taskId") String taskId, Comment comment) {
        permissions.checkIsAllowedToCommentOnTask(taskId);
        releaseActorService.addCommentToTask(taskId, comment.getComment());
        return taskRepository.findById(taskId);
    }

    /**
     * Adds a new comment to the task.
     *
     * @param taskId The id of the task to update
     * @param comment The comment to add
     * @return The updated task
     */
    @PublicApiMember
    @Timed
    public Task commentTask(String taskId, String comment) {
        permissions.checkIsAllowedToCommentOnTask(taskId);
        releaseActorService.addCommentToTask(taskId, comment);
        return taskRepository.findById(taskId);
    }

    /**
     * POST /api/v1/tasks/{taskId}/assign/{username}
     * <p/>
     * Assign the task to a new user.
     *
     * @param taskId The ID of the task to assign
     * @param username The username of the new owner
     * @return The updated task
     */
    @POST
    @Path("/{taskId:.*/Task[^/]*}/assign/{username: .*?}")
    @PublicApiMember
    @Timed
    public Task assignTask(@PathParam("taskId") String taskId, @PathParam("username") String username) {
        // The permission check takes the target username as well, so whether reassignment is
        // allowed can depend on who receives the task.
        permissions.checkReassignTaskToUser(taskId, username);
        return releaseActorService.reassignTaskToOwner(taskId, username);
    }

    /**
     * GET /api/v1/tasks/byTitle?taskTitle=_&phaseTitle=_&releaseId=_
     * <p/>
     * Searches for tasks that have precisely this title. If a phase title is provided, the search will only return tasks in phases with that title.
     *
     * @param taskTitle The title of the task to find
     * @param phaseTitle The title of the phase to limit the search to
     * @param releaseId The ID of the release to search in
     * @return A list of Tasks with an exact title match
     */
    @GET
    @Path("/byTitle")
    @PublicApiMember
    @Timed
    public List<Task> searchTasksByTitle(@QueryParam("taskTitle") String taskTitle, @QueryParam("phaseTitle") String phaseTitle, @QueryParam("releaseId") String releaseId) {
        // Both taskTitle and releaseId are required; phaseTitle may be null, and then the search
        // covers every phase.
        checkArgument(!Strings.isNullOrEmpty(taskTitle), "Query parameter taskTitle must be provided");
        checkArgument(!Strings.isNullOrEmpty(releaseId), "Query parameter releaseId must be provided");
        // The full release is loaded because the title search runs over its tasks in memory.
        Release release = releaseService.findById(releaseId);
        permissions.checkView(release);
        return release.getTasksByTitle(phaseTitle, taskTitle);
    }

    /**
     * Creates an empty task.
     *
     * @return The new task
     */
    @PublicApiMember
    @Timed
    public Task newTask() {
        // The default type name used when no type is given.
        return newTask("xlrelease.Task");
    }

    /**
     * Creates an empty task of a specified type.
     *
     * @return The new task
     */
    @PublicApiMember
    @Timed
    public Task newTask(String type) {
        Task task = Task.fromType(type);
        // The task is only built in memory with a placeholder title; nothing is saved until it is
        // passed to addTask.
        task.setTitle("New task");
        return task;
    }

    /**
     * Creates a new comment for use in the other API Methods.
     *
     * @param commentText Text of the comment
     * @return A comment to use in other API calls
     */
    public Comment newComment(String commentText) {
        return new Comment(commentText);
    }

    /**
     * DELETE /api/v1/tasks/{taskId}
     * <p/>
     * Delete a task by id.
     *
     * @param taskId ID of the task to delete
     */
    @DELETE
    @Path("/{taskId:.*/Task[^/]*}")
    @PublicApiMember
    @Timed
    public void delete(@PathParam("taskId") String taskId) {
        // Deleting a task needs release edit rights rather than the edit-task check used
        // elsewhere.
        permissions.checkEdit(releaseIdFrom(taskId));
        releaseActorService.deleteTask(taskId);
    }

    /**
     * DELETE /api/v1/tasks/{dependencyId}
     * <p/>
     * Delete a dependency, by simply providing its ID.
     *
     * @param dependencyId The dependencyId that needs to be removed.
     */
    @DELETE
    @Path("/{dependencyId:.*/Dependency[^/]*}")
    @PublicApiMember
    @Timed
    public void deleteDependency(@PathParam("dependencyId") String dependencyId) {
        // The parent of a dependency id is its task, which must be a gate; checks run on the
        // release before the task is loaded.
        permissions.checkEditTask(releaseIdFrom(dependencyId));
        String taskId = Ids.getParentId(dependencyId);
        Task task = taskRepository.findById(taskId);
        checkArgument(task.isGate(), "Can only delete a dependency from a GateTask, not a " + task.getTaskType().toString());
        releaseActorService.deleteDependency(taskId, dependencyId);
    }

    /**
     * POST /api/v1/tasks/{taskId}/dependencies/{targetId}
     * <p/>
     * Add a dependency to a task. You can only use this on a GateTasks
     *
     * @param taskId The taskId to add the dependency to.
     * @param targetId The target task to depend on.
     * @return The new Dependency
     */
    @POST
    @Path("/{taskId:.*/Task[^/]*}/dependencies/{targetId:.*?}")
    @PublicApiMember
    @Timed
    public Dependency addDependency(@PathParam("taskId") String taskId, @PathParam("targetId") String targetId) {
        permissions.checkEditTask(releaseIdFrom(taskId));
        // A target id that still contains variables cannot be resolved to a release yet, so the
        // view check on the target is skipped for it.
        if (!VariableHelper.containsVariables(targetId)) {
            permissions.checkView(releaseIdFrom(targetId));
        }

        Task task = taskRepository.findById(taskId);
        checkArgument(task.isGate(), "Can only add a dependency to a GateTask, not a " + task.getTaskType().toString());
        return releaseActorService.createDependency(taskId, targetId);
    }

    /**
     * POST /api/v1/tasks/{taskId}/conditions
     * <p/>
     * Add a condition to a task. You can only use this on GateTasks
     *
     * @param taskId The target tasks ID for this condition
     * @param condition The new condition that needs to be added.
     * @return The updated Condition
     */
    @POST
    @Path("{taskId:.*/Task[^/]*}/conditions")
    @PublicApiMember
    @Timed
    public GateCondition addCondition(@PathParam("taskId") String taskId, Condition condition) {
        permissions.checkEditTask(releaseIdFrom(taskId));
        Task task = taskRepository.findById(taskId);
        checkArgument(task.isGate(), "Can only add a condition to a GateTask, not a " + task.getType());
        // The condition is created empty first and then updated with title and checked state,
        // because createGateCondition takes only the task id.
        GateCondition gateCondition = releaseActorService.createGateCondition(taskId);
        gateCondition.setTitle(condition.getTitle());
        gateCondition.setChecked(condition.isChecked());
        return releaseActorService.updateGateCondition(gateCondition.getId(), gateCondition);
    }

    /**
     * POST /api/v1/tasks/{conditionId}
     * <p/>
     * Update a condition, example: to mark it as done.
     *
     * @param conditionId The conditionId to update
     * @param condition The updated condition
     * @return The Condition after being updated
     */
    @POST
    @Path("/{conditionId:.*/GateCondition[^/]*}")
    @Timed
    public GateCondition updateCondition(@PathParam("conditionId") String conditionId, Condition condition) {
        // A condition's parent is its gate task; ticking a condition needs only work-on-task
        // rights on that gate.
        String gateId = Ids.getParentId(conditionId);
        permissions.checkIsAllowedToWorkOnTask(gateId);

        GateCondition previousCondition = gateConditionService.findById(conditionId);
        previousCondition.setChecked(condition.isChecked());
        // Changing the title is treated as editing the task and needs edit-task permission; only
        // the checked state is free for task workers.
        if (!Objects.equal(previousCondition.getTitle(), condition.getTitle())) {
            permissions.checkEditTask(releaseIdFrom(conditionId));
            previousCondition.setTitle(condition.getTitle());
        }
        return releaseActorService.updateGateCondition(conditionId, previousCondition);
    }

    /**
     * Update an existing condition for example to mark it as done.
     *
     * @param condition The updated condition
     * @return The Condition after being updated
     */
    @PublicApiMember
    @Timed
    public GateCondition updateCondition(GateCondition condition) {
        String conditionId = condition.getId();
        permissions.checkIsAllowedToWorkOnTask(Ids.getParentId(conditionId));

        // The stored condition is read only to compare titles; the condition passed in is what
        // gets saved, with all its fields.
        GateCondition previousCondition = gateConditionService.findById(conditionId);
        if (!Objects.equal(previousCondition.getTitle(), condition.getTitle())) {
            permissions.checkEditTask(releaseIdFrom(conditionId));
        }
        return releaseActorService.updateGateCondition(conditionId, condition);
    }

    /**
     * DELETE /api/v1/tasks/{conditionId}
     * <p/>
     * Deletes a condition from a task
     *
     * @param conditionId The conditionId to delete
     */
    @DELETE
    @Path("{conditionId:.*/GateCondition[^/]*?}")
    @PublicApiMember
    @Timed
    public void deleteCondition(@PathParam("conditionId") String conditionId) {
        // Deleting a condition always needs edit-task rights on the owning release, even where
        // ticking it would not.
        permissions.checkEditTask(releaseIdFrom(conditionId));
        releaseActorService.deleteGateCondition(conditionId);
    }

    /**
     * PUT /api/v1/tasks/{taskId}/lock
     * <p/>
     * Locks the provided task.
     *
     * @param taskId The task to lock
     */
    @PUT
    @Timed
    @PublicApiMember
    @Path("{taskId:.*/Task[^/]*}/lock")
    public void lockTask(@PathParam("taskId") String taskId) {
        // Locking and unlocking share a single permission on the release.
        permissions.checkLockTaskPermission(releaseIdFrom(taskId));
        releaseActorService.lockTask(taskId);
    }

    /**
     * DELETE /api/v1/tasks/{taskId}/lock
     * <p/>
     * Removes the lock from the provided task.
     *
     * @param taskId The task to unlock
     */
    @DELETE
    @Timed
    @PublicApiMember
    @Path("{taskId:.*/Task[^/]*}/lock")
    public void unlockTask(@PathParam("taskId") String taskId) {
        permissions.checkLockTaskPermission(releaseIdFrom(taskId));
        releaseActorService.unlockTask(taskId);
    }

}

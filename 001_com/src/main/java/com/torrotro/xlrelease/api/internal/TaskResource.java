/*
 * Exposes task operations as a JSON REST resource under /tasks, turning each HTTP request into
 * permission checks followed by calls into services. Reads go through TaskService,
 * TaskSearchService and ReleaseService, and the converters turn the results into views. Writes go
 * either to TaskApi for single-task state changes or to ReleaseActorService for creation, updates,
 * bulk actions, reassignment, comments and watcher commands. Most bulk endpoints first narrow or
 * check the submitted task ids through PermissionChecker, skip the actor call when nothing is
 * left, and wrap what comes back in a BulkActionResultView. Task-type access rules are read and
 * written through TaskAccessService behind a platform security permission.
 */
package com.torrotro.xlrelease.api.internal;

import com.codahale.metrics.annotation.Timed;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plumbing.id.IdParam;
import com.torrotro.deployit.plumbing.id.IdType;
import com.torrotro.deployit.security.permission.PlatformPermissions;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.api.v1.TaskApi;
import com.torrotro.xlrelease.api.v1.views.TaskAccessView;
import com.torrotro.xlrelease.domain.Comment;
import com.torrotro.xlrelease.domain.PythonScriptDefinition;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.TaskDefinition;
import com.torrotro.xlrelease.domain.tasks.TaskUpdateDirective;
import com.torrotro.xlrelease.notifications.actors.extension.TaskWatcherExecutionActorMessages;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.query.ResolveOptions;
import com.torrotro.xlrelease.repository.query.TaskBasicData;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.TaskGranularPermissions;
import com.torrotro.xlrelease.service.ReleaseService;
import com.torrotro.xlrelease.service.TaskAccessService;
import com.torrotro.xlrelease.service.TaskSearchService;
import com.torrotro.xlrelease.service.TaskService;
import com.torrotro.xlrelease.user.User;
import com.torrotro.xlrelease.views.BulkActionResultView;
import com.torrotro.xlrelease.views.CommentTasksView;
import com.torrotro.xlrelease.views.CommentView;
import com.torrotro.xlrelease.views.DomainIdsForm;
import com.torrotro.xlrelease.views.ReassignTasksView;
import com.torrotro.xlrelease.views.TaskForm;
import com.torrotro.xlrelease.views.TaskFullView;
import com.torrotro.xlrelease.views.TaskPollingView;
import com.torrotro.xlrelease.views.TaskReleaseView;
import com.torrotro.xlrelease.views.TaskSearchView;
import com.torrotro.xlrelease.views.TasksFilters;
import com.torrotro.xlrelease.views.UserView;
import com.torrotro.xlrelease.views.converters.CommentViewConverter;
import com.torrotro.xlrelease.views.converters.TasksViewConverter;
import com.torrotro.xlrelease.views.converters.UserViewConverter;

import java.util.Collection;
import java.util.List;
import java.util.Set;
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
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

import static com.torrotro.xlrelease.repository.Ids.releaseIdFrom;
import static java.util.Collections.emptyList;

/**
 * Path templates use regular expressions. In .*Task[^/-]* the greedy .* may span slashes and
 * dashes, but the tail after the last Task may contain neither. So Release1-Phase1-Task2/complete
 * captures Release1-Phase1-Task2 and leaves /complete for the literal suffix.
 */
@Path("/tasks")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Controller
public class TaskResource {
    /**
     * Collaborators are set once by the constructor: permissions performs the access checks,
     * releaseActorService carries out most writes, and the converters build the response views.
     */
    private TaskApi taskApi;
    private ReleaseService releaseService;
    private TaskService taskService;
    private PermissionChecker permissions;
    private TaskAccessService taskAccessService;
    private TaskSearchService taskSearchService;
    private ReleaseActorService releaseActorService;
    private TasksViewConverter tasksViewConverter;
    private UserViewConverter userViewConverter;
    private CommentViewConverter commentViewConverter;
    private TaskGranularPermissions taskPermissionChecker;

    /**
     * Spring injects every collaborator through this constructor, and each argument is stored in
     * the field of the same role.
     */
    @Autowired
    public TaskResource(TaskApi taskApi,
                        ReleaseService releaseService,
                        TaskService taskService,
                        PermissionChecker permissions,
                        TaskAccessService taskAccessService,
                        TaskSearchService taskSearchService,
                        ReleaseActorService releaseActorService,
                        TasksViewConverter tasksViewConverter,
                        UserViewConverter userViewConverter,
                        CommentViewConverter commentViewConverter,
                        TaskGranularPermissions taskPermissionChecker) {
        this.taskApi = taskApi;
        this.releaseService = releaseService;
        this.taskService = taskService;
        this.permissions = permissions;
        this.taskAccessService = taskAccessService;
        this.taskSearchService = taskSearchService;
        this.releaseActorService = releaseActorService;
        this.tasksViewConverter = tasksViewConverter;
        this.userViewConverter = userViewConverter;
        this.commentViewConverter = commentViewConverter;
        this.taskPermissionChecker = taskPermissionChecker;
    }

    @POST
    @Timed
    @Path("{containerId:.*(Phase|Task)[^/-]*}")
    public TaskFullView addTask(@PathParam("containerId") @IdParam String containerId, TaskForm taskForm) {
        // The release id is derived from the container id so that all three checks run against the
        // owning release before the actor creates anything. They run in the order view, edit, then
        // edit-task.
        final String releaseId = Ids.releaseIdFrom(containerId);
        permissions.checkView(releaseId);
        permissions.checkEdit(releaseId);
        permissions.checkEditTask(releaseId);
        Task task = releaseActorService.createTask(containerId, taskForm.toTask());
        // The response carries the task plus the task types the current user may use, as supplied
        // by TaskAccessService.
        return tasksViewConverter.toFullView(task, taskAccessService.getAllowedTaskTypesForAuthenticatedUser());
    }

    @GET
    @Timed
    @Path("{taskId:[^/]*Task[^/-]*}")
    public TaskFullView getTask(@PathParam("taskId") @IdParam String taskId) {
        // Archived tasks are included. The task is loaded before the check because checkViewTask
        // takes the task object rather than an id.
        final Task task = taskService.findByIdIncludingArchived(taskId);
        permissions.checkViewTask(task);
        return tasksViewConverter.toFullView(task, taskAccessService.getAllowedTaskTypesForAuthenticatedUser());
    }

    @POST
    @Timed
    @Path("search")
    public TaskSearchView getTasksByRelease(TasksFilters tasksFilters, @QueryParam("limitTasksHint") Integer limitTasksHint) {
        // limitTasksHint is an optional query parameter and may arrive as null; both values are
        // passed on unchanged.
        return taskSearchService.getTasksByRelease(tasksFilters, limitTasksHint);
    }

    @POST
    @Timed
    @Path("{taskId:.*Task[^/-]*}/complete")
    public Response completeTask(@PathParam("taskId") @IdParam String taskId, CommentView comment) {
        // Single-task transitions delegate to TaskApi with the body wrapped by fromView, and
        // answer 200 with an empty body once that call returns.
        taskApi.completeTask(taskId, fromView(comment));
        return Response.status(Response.Status.OK).build();
    }

    @POST
    @Timed
    @Path("complete")
    public BulkActionResultView completeTasks(CommentTasksView commentTasksView) {
        // Only the ids returned by the transition-permission filter are completed. Unlike skip,
        // fail, retry and abort, this endpoint requires no comment text.
        final List<String> filteredTaskIds = permissions.filterTasksWithTaskTransitionPermission(commentTasksView.getTaskIds());

        // An empty filtered list short-circuits: the empty list itself becomes the result and the
        // actor service is not called.
        if (filteredTaskIds.isEmpty()) {
            return new BulkActionResultView(filteredTaskIds);
        }

        return new BulkActionResultView(releaseActorService.completeTasks(filteredTaskIds, commentTasksView.getCommentText()));
    }

    @POST
    @Timed
    @Path("{taskId:.*Task[^/-]*}/skip")
    public Response skipTask(@PathParam("taskId") @IdParam String taskId, CommentView comment) {
        taskApi.skipTask(taskId, fromView(comment));
        return Response.status(Response.Status.OK).build();
    }

    @POST
    @Timed
    @Path("skip")
    public BulkActionResultView skipTasks(CommentTasksView comment) {
        // The comment text must be non-null, but an empty string passes this check; the reopen
        // endpoint is stricter.
        Checks.checkNotNull(comment.getCommentText(), "Comment is mandatory when skipping tasks.");
        final List<String> filteredTaskIds = permissions.filterTasksWithTaskTransitionPermission(comment.getTaskIds());

        if (filteredTaskIds.isEmpty()) {
            return new BulkActionResultView(filteredTaskIds);
        }

        // Skipping is the only bulk transition here that also passes User.AUTHENTICATED_USER to
        // the actor service.
        return new BulkActionResultView(releaseActorService.skipTasks(filteredTaskIds, comment.getCommentText(), User.AUTHENTICATED_USER));
    }

    @POST
    @Timed
    @Path("{taskId:.*Task[^/-]*}/fail")
    public Response failTask(@PathParam("taskId") @IdParam String taskId, CommentView comment) {
        taskApi.failTask(taskId, fromView(comment));
        return Response.status(Response.Status.OK).build();
    }

    @POST
    @Timed
    @Path("fail")
    public BulkActionResultView failTasks(CommentTasksView comment) {
        Checks.checkNotNull(comment.getCommentText(), "Comment is mandatory when failing tasks.");
        final List<String> filteredTaskIds = permissions.filterTasksWithTaskTransitionPermission(comment.getTaskIds());

        if (filteredTaskIds.isEmpty()) {
            return new BulkActionResultView(filteredTaskIds);
        }

        // Bulk failure goes through failTasksManually on the actor service, while the single-task
        // fail route uses TaskApi.failTask.
        return new BulkActionResultView(releaseActorService.failTasksManually(filteredTaskIds, comment.getCommentText()));
    }

    @POST
    @Timed
    @Path("{taskId:.*Task[^/-]*}/abort")
    public Response abortTask(@PathParam("taskId") @IdParam String taskId, CommentView comment) {
        taskApi.abortTask(taskId, fromView(comment));
        return Response.status(Response.Status.OK).build();
    }

    @POST
    @Timed
    @Path("{taskId:.*Task[^/-]*}/retry")
    public Response retryTask(@PathParam("taskId") @IdParam String taskId, CommentView comment) {
        taskApi.retryTask(taskId, fromView(comment));
        return Response.status(Response.Status.OK).build();
    }

    @POST
    @Timed
    @Path("retry")
    public BulkActionResultView retryTasks(CommentTasksView comment) {
        Checks.checkNotNull(comment.getCommentText(), "Comment is mandatory when retrying tasks.");
        final List<String> filteredTaskIds = permissions.filterTasksWithTaskTransitionPermission(comment.getTaskIds());

        if (filteredTaskIds.isEmpty()) {
            return new BulkActionResultView(filteredTaskIds);
        }

        return new BulkActionResultView(releaseActorService.retryTasks(filteredTaskIds, comment.getCommentText()));
    }

    @POST
    @Timed
    @Path("abort")
    public BulkActionResultView abortTasks(CommentTasksView comment) {
        Checks.checkNotNull(comment.getCommentText(), "Comment is mandatory when aborting tasks.");
        final List<String> filteredTaskIds = permissions.filterTasksWithTaskTransitionPermission(comment.getTaskIds());

        if (filteredTaskIds.isEmpty()) {
            return new BulkActionResultView(filteredTaskIds);
        }

        return new BulkActionResultView(releaseActorService.abortTasks(filteredTaskIds, comment.getCommentText()));
    }

    @POST
    @Timed
    @Path("{taskId:.*Task[^/-]*}/startNow")
    public Response startNow(@PathParam("taskId") @IdParam String taskId, CommentView comment) {
        // The startNow route maps to TaskApi.start, and its comment body is forwarded like the
        // other transitions.
        taskApi.start(taskId, fromView(comment));
        return Response.status(Response.Status.OK).build();
    }

    @POST
    @Timed
    @Path("{taskId:.*Task[^/-]*}/reopen")
    public Response reopenTask(@PathParam("taskId") @IdParam String taskId, CommentView comment) {
        taskApi.reopenTask(taskId, fromView(comment));
        return Response.status(Response.Status.OK).build();
    }

    @POST
    @Timed
    @Path("reopen")
    public BulkActionResultView reopenTasks(CommentTasksView comment) {
        // Reopening needs text that is neither null nor empty. For example, "" is rejected here,
        // whereas the checkNotNull used by the other bulk transitions would accept it.
        Checks.checkArgument(!Strings.isNullOrEmpty(comment.getCommentText()), "Comment is mandatory when reopening tasks.");
        // Unlike the filtering bulk actions, permission is checked over the whole submitted list
        // and the list is not narrowed, so the empty check below looks at the original ids.
        permissions.checkReopenTasksInRelease(comment.getTaskIds());

        if (comment.getTaskIds().isEmpty()) {
            return new BulkActionResultView(emptyList());
        }

        return new BulkActionResultView(releaseActorService.reopenTasks(comment.getTaskIds(), comment.getCommentText()));
    }

    @GET
    @Timed
    @Path("{taskId:.*Task[^/-]*}/comments")
    public List<CommentView> getCommentsOfTask(@PathParam("taskId") @IdParam String taskId) {
        // Minimal resolution is enough because the task is only needed for the view check. The
        // comments are then fetched separately by id and converted one by one, keeping their
        // order.
        Task task = taskService.findByIdIncludingArchived(taskId, ResolveOptions.MINIMAL());
        permissions.checkViewTask(task);
        return taskService.getCommentsOfTask(taskId).stream().map(commentViewConverter::toFullView).collect(Collectors.toList());
    }

    @POST
    @Timed
    @Path("{taskId:.*Task[^/-]*}/comments")
    public CommentView addComment(@PathParam("taskId") @IdParam String taskId, CommentView commentView) {
        // The comment permission is checked by task id before the actor appends the text, and the
        // comment the actor returns is what gets converted.
        permissions.checkIsAllowedToCommentOnTask(taskId);
        Comment comment = releaseActorService.addCommentToTask(taskId, commentView.getText());
        return commentViewConverter.toFullView(comment);
    }

    @POST
    @Timed
    @Path("comments")
    public BulkActionResultView addCommentToTasks(CommentTasksView commentTasksView) {
        // Tasks the user may not comment on are dropped instead of failing the whole request, and
        // the comment text is passed through without a presence check.
        final List<String> filteredTaskIds = permissions.filterAllowedToCommentOnTasks(commentTasksView.getTaskIds());

        if (filteredTaskIds.isEmpty()) {
            return new BulkActionResultView(filteredTaskIds);
        }

        return new BulkActionResultView(releaseActorService.addCommentToTasks(filteredTaskIds, commentTasksView.getCommentText()));
    }

    @PUT
    @Timed
    @Path("{taskId:.*Task[^/-]*}")
    public TaskFullView updateTask(@PathParam("taskId") @IdParam String taskId, TaskFullView updatedTask) {
        // The release is loaded with minimal resolution only to compute update directives from the
        // granular permission checker. The actor then receives those directives together with the
        // task converted from the submitted view.
        Set<TaskUpdateDirective> updateDirectives = taskPermissionChecker.getUpdateDirectives(releaseService.findById(releaseIdFrom(taskId), ResolveOptions.MINIMAL()));
        Task result = releaseActorService.updateTask(taskId, tasksViewConverter.toTask(updatedTask), updateDirectives);
        return tasksViewConverter.toFullView(result, taskAccessService.getAllowedTaskTypesForAuthenticatedUser());
    }

    @POST
    @Timed
    @Path("{taskId:.*Task[^/-]*}/changeType")
    public TaskFullView changeTaskType(@PathParam("taskId") @IdParam String taskId, @QueryParam("targetType") String targetType) {
        // targetType is the raw query string. TaskApi performs the type change, and the result is
        // returned with the allowed task types.
        Task result = taskApi.changeTaskType(taskId, targetType);
        return tasksViewConverter.toFullView(result, taskAccessService.getAllowedTaskTypesForAuthenticatedUser());
    }

    @PUT
    @Timed
    @Path("reassign")
    public BulkActionResultView reassignTasks(ReassignTasksView reassignTasks) {
        // Both the task ids and the new owner are checked before the empty-list shortcut, so an
        // empty list still goes through the check. The team from the body is passed to the actor
        // along with the owner.
        permissions.checkReassignTasks(reassignTasks.getTaskIds(), reassignTasks.getOwner());

        if (reassignTasks.getTaskIds().isEmpty()) {
            return new BulkActionResultView(emptyList());
        }

        return new BulkActionResultView(releaseActorService.reassignTasks(reassignTasks.getTaskIds(), reassignTasks.getTeam(), reassignTasks.getOwner()));
    }

    @PUT
    @Timed
    @Path("{taskId:.*Task[^/-]*}/owner")
    public void reassignToOwner(@PathParam("taskId") @IdParam String taskId, TaskFullView updatedTask) {
        // A missing body is treated as clearing the owner, and the same permission check then runs
        // with a null owner.
        String newOwner = (updatedTask != null) ? updatedTask.getOwnerUsername() : null;
        permissions.checkReassignTaskToUser(taskId, newOwner);
        releaseActorService.reassignTaskToOwner(taskId, newOwner);
    }

    @DELETE
    @Timed
    @Path("{taskId:.*Task[^/-]*}/owner")
    public void removeOwner(@PathParam("taskId") @IdParam String taskId) {
        // Removal reuses the reassignment path with a null body, so it needs the same permission
        // as assigning an owner.
        reassignToOwner(taskId, null);
    }

    @PUT
    @Timed
    @Path("{taskId:.*Task[^/-]*}/team")
    public void reassignToTeam(@PathParam("taskId") @IdParam String taskId, TaskFullView updatedTask) {
        // Unlike owner reassignment, the task is loaded here so the permission can be checked on
        // its release and the current team is known.
        Task task = taskService.findById(taskId);
        permissions.checkReassignTaskPermission(task.getRelease());
        String previousTeam = task.getTeam();
        String newTeam = (updatedTask != null) ? updatedTask.getTeam() : null;
        // Objects.equal treats two nulls as equal. So removing the team from a task that has none,
        // or setting the same team again, sends no command to the actor.
        if (!Objects.equal(newTeam, previousTeam)) {
            releaseActorService.reassignTaskToTeam(taskId, newTeam);
        }
    }

    @DELETE
    @Timed
    @Path("{taskId:.*Task[^/-]*}/team")
    public void removeTeam(@PathParam("taskId") @IdParam String taskId) {
        reassignToTeam(taskId, null);
    }

    /**
     * Bound to DELETE on /tasks itself, with the ids taken from the body. Each id is converted
     * from the domain form to the internal form first, so both the permission check and the actor
     * see internal ids.
     */
    @DELETE
    public BulkActionResultView deleteTasks(List<String> viewTaskIds) {
        List<String> taskIds = viewTaskIds.stream().map(IdType.DOMAIN::convertToInternalId).collect(Collectors.toList());
        permissions.checkDeleteTasks(taskIds);

        if (taskIds.isEmpty()) {
            return new BulkActionResultView(emptyList());
        }

        return new BulkActionResultView(releaseActorService.deleteTasks(taskIds));
    }

    @DELETE
    @Timed
    @Path("{taskId:.*Task[^/-]*}")
    public void deleteTask(@PathParam("taskId") @IdParam String taskId) {
        taskApi.delete(taskId);
    }

    @POST
    @Timed
    @Path("poll")
    public List<TaskPollingView> poll(DomainIdsForm form) {
        // The submitted ids go straight to the polling query, and each TaskBasicData returned
        // becomes one view carrying only id, status and status line.
        List<TaskBasicData> taskList = taskService.findTasksForPolling(form.getIds());

        return taskList.stream().map(taskData -> {
            TaskPollingView view = new TaskPollingView();

            view.setId(taskData.taskId());
            view.setStatus(taskData.status());
            view.setStatusLine(taskData.statusLine());

            return view;
        }).collect(Collectors.toList());
    }

    @GET
    @Timed
    @Path("task-definitions")
    public Collection<TaskDefinition> getTaskDefinitions() {
        return taskAccessService.getTaskDefinitions();
    }

    @GET
    @Timed
    @Path("task-definitions/{scriptDefinitionType}")
    public PythonScriptDefinition getCustomScriptProperties(@PathParam("scriptDefinitionType") String scriptDefinitionType) {
        // Type.valueOf resolves the path segment as a type name, and a new script definition is
        // built from that type on each request.
        return new PythonScriptDefinition(Type.valueOf(scriptDefinitionType));
    }

    @GET
    @Timed
    @Path("types-access")
    public List<TaskAccessView> getTaskAccesses() {
        // Reading and writing task-type access both require the platform EDIT_SECURITY permission.
        permissions.check(PlatformPermissions.EDIT_SECURITY);
        return taskAccessService.getTaskAccesses();
    }

    @PUT
    @Timed
    @Path("types-access")
    public void updateTaskAccesses(List<TaskAccessView> taskAccesses) {
        permissions.check(PlatformPermissions.EDIT_SECURITY);
        taskAccessService.updateTaskAccesses(taskAccesses);
    }

    @GET
    @Timed
    @Path("{taskId:.*Task[^/-]*}/release")
    public TaskReleaseView getTaskRelease(@PathParam("taskId") @IdParam String taskId) {
        // View permission is checked on the task first. The release is then looked up, archived
        // ones included, by the release id derived from the task id.
        final Task task = taskService.findByIdIncludingArchived(taskId);
        permissions.checkViewTask(task);
        final Release release = releaseService.findByIdIncludingArchived(Ids.releaseIdFrom(taskId));
        return new TaskReleaseView(task, release);
    }

    @GET
    @Path("tags")
    public Set<String> getAllTags() {
        // Passes the fixed argument 500 to the tag query.
        return taskService.getAllTags(500);
    }

    private com.torrotro.xlrelease.api.v1.forms.Comment fromView(CommentView comment) {
        // Copies only the text of the view into the v1 form comment used by TaskApi, so a request
        // without a body fails here on getText.
        return new com.torrotro.xlrelease.api.v1.forms.Comment(comment.getText());
    }

    @Path("{taskId:.*Task[^/-]*}/watchers")
    @GET
    public Set<UserView> getWatchers(@PathParam("taskId") @IdParam String taskId) {
        // Minimal resolution suffices both for the view check and for reading the watcher
        // usernames.
        Task task = taskService.findByIdIncludingArchived(taskId, ResolveOptions.MINIMAL());
        permissions.checkViewTask(task);
        return convertToView(task.getWatchers());
    }

    @Path("{taskId:.*Task[^/-]*}/watchers")
    @POST
    public Set<UserView> addWatcher(@PathParam("taskId") @IdParam String taskId, UserView watcherView) {
        // Blank names are rejected too, since trim turns "  " into an empty string.
        if (watcherView.getUsername() == null || watcherView.getUsername().trim().isEmpty()) {
            throw new IllegalArgumentException("Username should not be null or empty");
        }
        // Adding the name of User.AUTHENTICATED_USER needs no edit permission, while any other
        // username requires edit-task permission on the owning release.
        if (!User.AUTHENTICATED_USER.getName().equals(watcherView.getUsername())) {
            permissions.checkEditTask(Ids.releaseIdFrom(taskId));
        }
        // Watcher changes are sent as actor messages for the task id, and the actor returns the
        // resulting watcher usernames, which are then converted.
        Set<String> watchers = releaseActorService.executeCommand(taskId, new TaskWatcherExecutionActorMessages.AddWatcher(taskId, watcherView.getUsername()));
        return convertToView(watchers);
    }

    @Path("{taskId:.*Task[^/-]*}/watchers/{username}")
    @DELETE
    public Set<UserView> removeWatcher(@PathParam("taskId") @IdParam String taskId, @PathParam("username") String username) {
        // Same rule as adding: the name of User.AUTHENTICATED_USER skips the edit check. This path
        // does not test the username for blankness.
        if (!User.AUTHENTICATED_USER.getName().equals(username)) {
            permissions.checkEditTask(Ids.releaseIdFrom(taskId));
        }
        Set<String> watchers = releaseActorService.executeCommand(taskId, new TaskWatcherExecutionActorMessages.RemoveWatcher(taskId, username));
        return convertToView(watchers);
    }

    @Path("{taskId:.*Task[^/-]*}/watchers")
    @PUT
    public Set<UserView> updateWatchers(@PathParam("taskId") @IdParam String taskId, Set<UserView> watchersView) {
        // Replacing the whole set always needs edit-task permission. Usernames are collected into
        // a set, so a name repeated in the body collapses to one entry.
        permissions.checkEditTask(Ids.releaseIdFrom(taskId));
        Set<String> watchers = watchersView.stream().map(UserView::getUsername).collect(Collectors.toSet());
        Set<String> updatedWatchers = releaseActorService.executeCommand(taskId, new TaskWatcherExecutionActorMessages.UpdateWatchers(taskId, watchers));
        return convertToView(updatedWatchers);
    }

    private Set<UserView> convertToView(Set<String> watchers) {
        // Each username becomes a UserView through the converter, and the results are returned as
        // a set.
        return watchers.stream().map(username -> userViewConverter.toUserView(username)).collect(Collectors.toSet());
    }
}

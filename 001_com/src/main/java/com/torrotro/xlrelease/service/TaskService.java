/*
 * Coordinates the lifecycle of release tasks: lookup, creation, copying, moving, deletion, field
 * updates, status transitions, locking, reassignment and due-date notifications. Most public
 * operations follow one pattern. They load the task through findById, which also decorates its
 * release with effective teams and global and folder variables. They then run permission, lock and
 * state checks, change the in-memory release graph, persist through TaskRepository, publish an
 * event on XLReleaseEventBus, and often reload the task to return it. Status changes themselves
 * are handed to ExecutionService once the checks here pass. Bulk variants wrap the single-item
 * methods and report only the items that did not throw. The one piece of shared mutable state is
 * the updater map, filled once at injection time.
 */
package com.torrotro.xlrelease.service;

import com.codahale.metrics.annotation.Timed;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.plumbing.serialization.ResolutionContext;
import com.torrotro.xlrelease.api.internal.DecoratorsCache;
import com.torrotro.xlrelease.api.internal.InternalMetadataDecoratorService;
import com.torrotro.xlrelease.api.internal.ReleaseGlobalAndFolderVariablesDecorator;
import com.torrotro.xlrelease.domain.BaseConfiguration;
import com.torrotro.xlrelease.domain.BaseScriptTask;
import com.torrotro.xlrelease.domain.Comment;
import com.torrotro.xlrelease.domain.Configuration;
import com.torrotro.xlrelease.domain.CreateReleaseTask;
import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.Link;
import com.torrotro.xlrelease.domain.ParallelGroup;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.PlanItem;
import com.torrotro.xlrelease.domain.PythonScript;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.ScriptTask;
import com.torrotro.xlrelease.domain.SequentialGroup;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.TaskContainer;
import com.torrotro.xlrelease.domain.TaskGroup;
import com.torrotro.xlrelease.domain.events.TaskCopiedEvent;
import com.torrotro.xlrelease.domain.events.TaskCreatedEvent;
import com.torrotro.xlrelease.domain.events.TaskCreatedOrTypeChangedEvent;
import com.torrotro.xlrelease.domain.events.TaskDeletedEvent;
import com.torrotro.xlrelease.domain.events.TaskDueSoonEvent;
import com.torrotro.xlrelease.domain.events.TaskMovedEvent;
import com.torrotro.xlrelease.domain.events.TaskOverdueEvent;
import com.torrotro.xlrelease.domain.events.TaskUpdatedEvent;
import com.torrotro.xlrelease.domain.events.TasksLockedEvent;
import com.torrotro.xlrelease.domain.events.TasksUnlockedEvent;
import com.torrotro.xlrelease.domain.events.XLReleaseEvent;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.domain.tasks.TaskUpdateDirective;
import com.torrotro.xlrelease.domain.tasks.TaskUpdater;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.exception.LogFriendlyNotFoundException;
import com.torrotro.xlrelease.repository.CiCloneHelper;
import com.torrotro.xlrelease.repository.CiHelper;
import com.torrotro.xlrelease.repository.ConfigurationRepository;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.TaskRepository;
import com.torrotro.xlrelease.repository.query.ResolveOptions;
import com.torrotro.xlrelease.repository.query.ResolveOptionsBuilder;
import com.torrotro.xlrelease.repository.query.TaskBasicData;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.user.User;
import com.torrotro.xlrelease.utils.PasswordVerificationUtils;
import com.torrotro.xlrelease.variable.VariablePersistenceHelper;
import com.torrotro.xlrelease.views.MovementIndexes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TaskService {

    private TaskRepository taskRepository;

    private ExecutionService executionService;

    private ReleaseService releaseService;

    private CommentService commentService;

    private PermissionChecker permissions;

    private TaskAccessService taskAccessService;

    private TaskTypeConversion taskTypeConversionService;

    private TeamService teamService;

    private InternalMetadataDecoratorService decoratorService;

    private CiIdService ciIdService;

    private ArchivingService archivingService;

    private XLReleaseEventBus eventBus;

    private PhaseService phaseService;

    private ConfigurationRepository configurationRepository;

    /**
     * Maps an exact task class to its one updater, and the entry keyed by Task.class serves as the
     * fallback in getTaskUpdater. It is written only by setTaskUpdaters during injection and read
     * afterwards.
     */
    private Map<Class<? extends Task>, TaskUpdater> taskUpdatersPerType = new HashMap<>();

    @Autowired
    public TaskService(TaskRepository taskRepository, ExecutionService executionService,
                       ReleaseService releaseService, CommentService commentService, PermissionChecker permissions,
                       TaskAccessService taskAccessService, TaskTypeConversion taskTypeConversionService,
                       TeamService teamService, InternalMetadataDecoratorService decoratorService,
                       CiIdService ciIdService, ArchivingService archivingService, XLReleaseEventBus eventBus,
                       PhaseService phaseService, ConfigurationRepository configurationRepository) {
        this.taskRepository = taskRepository;
        this.executionService = executionService;
        this.releaseService = releaseService;
        this.commentService = commentService;
        this.permissions = permissions;
        this.taskAccessService = taskAccessService;
        this.taskTypeConversionService = taskTypeConversionService;
        this.teamService = teamService;
        this.decoratorService = decoratorService;
        this.ciIdService = ciIdService;
        this.archivingService = archivingService;
        this.eventBus = eventBus;
        this.phaseService = phaseService;
        this.configurationRepository = configurationRepository;
    }

    /**
     * Spring passes every TaskUpdater bean here after construction. A second updater for the same
     * class raises IllegalStateException, which fails context startup rather than letting one
     * updater silently replace the other.
     */
    @Autowired
    public void setTaskUpdaters(List<? extends TaskUpdater> taskUpdaters) {
        taskUpdaters.forEach(updater -> {
            Class<? extends Task> taskType = updater.getTaskClass();
            if (taskUpdatersPerType.containsKey(taskType)) {
                throw new IllegalStateException(String.format("Two updaters are registered for the same task type %s: %s and %s",
                    taskType, taskUpdatersPerType.get(taskType), updater));
            }
            taskUpdatersPerType.put(taskType, updater);
        });
    }

    /**
     * Returns the repository result as is, without effective teams or global and folder variables
     * on the release, for callers that do not need them.
     */
    @Timed
    public Task getTaskWithoutDecoration(String taskId) {
        return taskRepository.findById(taskId);
    }

    @Timed
    public <T extends Task> T findById(String taskId) {
        return findById(taskId, new ResolveOptionsBuilder().withEverything().build());
    }

    /**
     * T is an unchecked cast chosen by the caller, so a wrong type only fails as
     * ClassCastException where the result is assigned. Decoration mutates the release reachable
     * from the returned task, and NO_CACHE means the variables are recomputed on every call.
     */
    @Timed
    public <T extends Task> T findById(String taskId, ResolveOptions resolveOptions) {
        T task = taskRepository.findById(taskId, resolveOptions);
        teamService.decorateWithEffectiveTeams(task.getRelease());
        decoratorService.decorate(
            task.getRelease(),
            Collections.singletonList(ReleaseGlobalAndFolderVariablesDecorator.GLOBAL_AND_FOLDER_VARIABLES()),
            DecoratorsCache.NO_CACHE());
        return task;
    }

    /**
     * Each id is loaded and decorated separately with full resolve options, so N ids mean N loads.
     * The first id that fails to load aborts the whole list.
     */
    @Timed
    public List<Task> findById(List<String> taskIds) {
        return taskIds.stream().<Task>map(this::findById).collect(Collectors.toList());
    }

    @Timed
    public List<Task> findByIdIncludingArchived(List<String> taskIds) {
        // Any id found neither live nor archived throws LogFriendlyNotFoundException and discards
        // the results gathered so far.
        return taskIds.stream().map(this::findByIdIncludingArchived).collect(Collectors.toList());
    }

    @Timed
    public List<TaskBasicData> findTasksForPolling(List<String> taskIds) {
        // Returns early so the repository is never queried with an empty id list.
        if (taskIds.isEmpty()) {
            return Collections.emptyList();
        }

        return taskRepository.findTasksBasicData(taskIds);
    }

    @Timed
    public Task findByIdIncludingArchived(String taskId) {
        return findByIdIncludingArchived(taskId, new ResolveOptionsBuilder().withEverything().build());
    }

    @Timed
    public Task findByIdIncludingArchived(String taskId, ResolveOptions resolveOptions) {
        // The live repository is consulted first. Archived tasks get only the global and folder
        // variables decoration, not effective teams, and the resolveOptions argument has no effect
        // on the archived path.
        if(exists(taskId)) {
            return findById(taskId, resolveOptions);
        } else if (archivingService.exists(taskId)) {
            Task task = archivingService.getTask(taskId);
            decoratorService.decorate(
                task.getRelease(),
                Collections.singletonList(ReleaseGlobalAndFolderVariablesDecorator.GLOBAL_AND_FOLDER_VARIABLES()),
                DecoratorsCache.NO_CACHE()
            );
            return task;
        } else {
            throw new LogFriendlyNotFoundException(String.format("Task [%s] does not exist in the repository or archive", taskId));
        }
    }

    @Timed
    public String getUniqueId(String parent) {
        return ciIdService.getUniqueId(Type.valueOf(Task.class), parent);
    }

    @Timed
    public boolean exists(final String taskId) {
        return taskRepository.exists(taskId);
    }

    @Timed
    public Task create(String containerId, Task task) {
        return create(containerId, task, null);
    }

    @Timed
    public Task create(String containerId, Task task, Integer position) {
        // Resolving the container first means a bad container id fails before any password
        // handling or access check.
        TaskContainer container = findContainerById(containerId);
        // Optional.empty() means there is no previously stored item to compare password properties
        // against, as is the case for a brand-new task.
        PasswordVerificationUtils.replacePasswordPropertiesInCiIfNeededJava(Optional.empty(), task);

        // A null generated id makes the shared create path allocate a fresh id under the
        // container.
        return create(container, null, task, position, TaskCreatedEvent::new);
    }

    @Timed
    public Task create(TaskContainer taskContainer, @Nullable String generatedTaskId, Task task, Integer position, Function<Task, TaskCreatedOrTypeChangedEvent> eventBuilder) {
        // The order matters. The access and container checks run before the task is attached, and
        // attachment must precede id generation because the id is derived from
        // task.getContainer(). A non-null generatedTaskId is used by the copy path, which has
        // already written its id into the task. The eventBuilder decides whether a
        // TaskCreatedEvent or a TaskCopiedEvent is published.
        taskAccessService.checkIfAuthenticatedUserCanUseTask(task);
        checkContainerConditionsForAdding(taskContainer, position);
        addToContainerAtPosition(taskContainer, task, position);
        if (generatedTaskId == null) {
            String id = getUniqueId(task.getContainer().getId());
            task.setId(id);
        }
        return createTask(task, eventBuilder);
    }

    private void checkAreTaskPropertiesUpdatable(Task oldTask, Task newTask) {
        // Each changed aspect carries its own permission, and all of them are checked before the
        // generic state check, so a missing permission is reported even for a task in a
        // non-updatable state.
        if (newTask.ownerHasBeenReassigned(oldTask)) {
            permissions.checkReassignTaskToUser(oldTask, newTask.getOwner());
        }
        if (newTask.teamHasBeenReassigned(oldTask)) {
            permissions.checkReassignTaskPermission(oldTask.getRelease());
        }
        if (newTask.delayDuringBlackoutHasChanged(oldTask)) {
            permissions.checkEditBlackoutPermission(oldTask.getRelease());
        }
        if (newTask.failureHandlerHasChanged(oldTask)) {
            permissions.checkEditFailureHandlerPermission(oldTask.getRelease());
        }
        if (newTask.preconditionHasChanged(oldTask)) {
            permissions.checkEditPreconditionPermission(oldTask.getRelease());
        }

        checkTaskIsUpdatable(oldTask);

        // A scheduled start date may change only while the task is planned or pending, but an
        // unchanged date passes in any state. For example, an in-progress task resubmitted with
        // the same date passes, while a different date raises IllegalArgumentException.
        Preconditions.checkArgument(
            isScheduledStartDateUpdatable(oldTask, newTask),
            "Can't update scheduled start date of task '%s' that is neither planned or pending",
            oldTask.getTitle()
        );
    }

    public Task updateTaskWith(String taskId, Task updated) {
        // The default allows both the release-task and template-task directives and keeps lock
        // checks enabled.
        return updateTaskWith(taskId, updated, Collections.unmodifiableSet(new HashSet<>(Arrays.asList(TaskUpdateDirective.UPDATE_RELEASE_TASK, TaskUpdateDirective.UPDATE_TEMPLATE_TASK))), false);
    }


    @Timed
    public Task updateTaskWith(String taskId, Task updated, Set<TaskUpdateDirective> updateDirectives, boolean overrideLock) {
        // Payload validation comes before any load, so a missing title or flag status fails
        // without touching the repository.
        Preconditions.checkArgument(updated.getFlagStatus() != null, "Flag status is required.");
        Preconditions.checkArgument(Strings.isNotBlank(updated.getTitle()), "Task title is required.");

        taskAccessService.checkIfAuthenticatedUserCanUseTask(updated);

        // The loaded, decorated task is the instance that gets mutated in place; updated is only
        // the source of new values.
        Task task = findById(taskId);

        // An unknown custom script task cannot be updated, and this guard applies only when a
        // python script is present.
        if (task instanceof CustomScriptTask && ((CustomScriptTask) task).getPythonScript() != null) {
            Preconditions.checkArgument(!((CustomScriptTask) task).isUnknown(), String.format("You can not update '%s' task", CustomScriptTask.UNKNOWN_TYPE));
        }

        checkAreTaskPropertiesUpdatable(task, updated);

        // Resolves by exact class first and then by the Task.class fallback, so the result is null
        // only when neither is registered.
        TaskUpdater taskUpdater = getTaskUpdater(task.getClass());
        Preconditions.checkArgument(
            null != taskUpdater,
            "Cannot update task because there is no updater defined for task type '%s'",
            task.getType().toString()
        );

        // Every configuration the incoming payload references must be global or belong to a folder
        // that contains the task's release.
        checkIfConfigurationIsInherited(task.getRelease(), CiHelper.getExternalReferences(updated));

        // The snapshot taken before mutation feeds both the lock comparison and the before/after
        // pair in TaskUpdatedEvent.
        Task original = CiCloneHelper.cloneCi(task);

        taskUpdater.update(task, updated, updateDirectives);

        // Variables newly referenced by the updated fields are created on the release before it is
        // persisted.
        VariablePersistenceHelper.scanAndBuildNewVariables(task.getRelease(), task, ciIdService);

        Release release = task.getRelease();
        // Recomputed after the update because the task's flag can change the release's aggregate
        // flag; both are then written together.
        release.updateRealFlagStatus();
        // Lock checks compare the snapshot with the mutated task, so they see the exact fields
        // that changed. Passing overrideLock as true skips them entirely.
        if (!overrideLock) {
            // check that the update is allowed for locked tasks
            LockedTaskOperationChecks.checkTaskUpdate(original, task);
        }
        taskRepository.updateTaskAndReleaseFlagStatus(task, release);
        eventBus.publish(new TaskUpdatedEvent(original, task));

        // Reloading returns the persisted state with fresh decoration instead of the mutated
        // instance.
        return findById(original.getId());
    }

    @Timed
    public Task changeTaskType(String taskId, Type newTaskType) {
        // Uses the undecorated load because only lock and access checks run here; the conversion
        // service reloads the task by id itself.
        Task task = taskRepository.findById(taskId);
        LockedTaskOperationChecks.checkTaskTypeChange(task);
        taskAccessService.checkIfAuthenticatedUserCanUseTask(task);
        return taskTypeConversionService.changeActiveTaskType(taskId, newTaskType);
    }

    @Timed
    public Task completeTask(String taskId, String commentText) {
        Task task = findById(taskId);
        Release release = task.getRelease();
        // A planned task becomes COMPLETED_IN_ADVANCE, which needs an active release and a
        // non-automated, assigned task. Any other task must be in progress, manual, assigned and
        // not a group, and becomes COMPLETED.
        if (task.isPlanned()) {
            checkIsStatusCompletableInAdvance(task);
            executionService.markTaskAsDone(release, TaskStatus.COMPLETED_IN_ADVANCE, taskId, commentText, User.AUTHENTICATED_USER);
        } else {
            checkIsStatusUpdatable(task, "complete");
            executionService.markTaskAsDone(release, TaskStatus.COMPLETED, taskId, commentText, User.AUTHENTICATED_USER);
        }
        return findById(taskId);
    }

    @Timed
    public List<String> completeTasks(List<String> taskIds, String commentText) {
        // Returns the ids that completed without throwing. For example, with [a, b, c] where b
        // fails, the result is [a, c] and b's error is discarded.
        return executeBulkActionSilently(taskIds, taskId -> completeTask(taskId, commentText));
    }

    @Timed
    public Task skipTask(String taskId, String commentText, User user) {
        Task task = findById(taskId);
        LockedTaskOperationChecks.checkSkipTask(task);
        Release release = task.getRelease();

        // A planned task may be skipped in advance without a comment. Skipping in any other state
        // requires a non-empty comment, and the task is reloaded for the state checks.
        if (task.isPlanned()) {
            checkIsTaskSkippableInAdvance(task);
            executionService.markTaskAsDone(release, TaskStatus.SKIPPED_IN_ADVANCE, taskId, commentText, user);
        } else {
            checkIsTaskSkippable(findById(taskId));
            Preconditions.checkArgument(!com.google.common.base.Strings.isNullOrEmpty(commentText), "Comment is mandatory when skipping a task.");
            executionService.markTaskAsDone(release, TaskStatus.SKIPPED, taskId, commentText, user);
        }
        return findById(taskId);
    }

    @Timed
    public List<String> skipTasks(List<String> taskIds, String commentText, User user) {
        // Ids are processed last to first, and the result keeps that reversed order. For example,
        // [a, b, c] tries c, then b, then a, and returns [c, b, a] minus any failures.
        return executeBulkActionSilently(Lists.reverse(taskIds), taskId -> skipTask(taskId, commentText, user));
    }

    @Timed
    public Task failTask(String taskId, String commentText) {
        // The comment is validated before loading, so a missing comment fails without a repository
        // read.
        Preconditions.checkArgument(!com.google.common.base.Strings.isNullOrEmpty(commentText), "Comment is mandatory when failing a task.");
        Task task = findById(taskId);
        // Script and custom script tasks are rejected here, while abortTask is the path that
        // handles them.
        Preconditions.checkArgument(!isScriptOrCustomScriptTask(task), "Script tasks can't be failed, they can be aborted");
        checkIsStatusUpdatable(task, "fail");
        executionService.fail(task, commentText, User.AUTHENTICATED_USER, task.getRelease());
        // Returns the instance loaded before the fail call, not a reload, so it reflects only what
        // executionService changed on that object.
        return task;
    }

    @Timed
    public List<String> failTasks(List<String> taskIds, String commentText) {
        return executeBulkActionSilently(taskIds, taskId -> failTask(taskId, commentText));
    }

    @Timed
    public Task abortTask(String taskId, String commentText) {
        Preconditions.checkArgument(!com.google.common.base.Strings.isNullOrEmpty(commentText), "Comment is mandatory when aborting a task.");
        Task task = findById(taskId);
        // The allowed states are decided in checkCanTaskBeAborted; the comment is required in
        // every case.
        checkCanTaskBeAborted(task);
        executionService.abortTask(task, commentText);
        return findById(taskId);
    }

    @Timed
    public List<String> abortTasks(List<String> taskIds, String commentText) {
        return executeBulkActionSilently(taskIds, taskId -> abortTask(taskId, commentText));
    }

    @Timed
    public List<String> reopenTasks(List<String> taskIds, String commentText) {
        return executeBulkActionSilently(taskIds, taskId -> reopenTask(taskId, commentText));
    }

    @Timed
    public Task reopenTask(String taskId, String commentText) {
        Preconditions.checkArgument(!com.google.common.base.Strings.isNullOrEmpty(commentText), "Comment is mandatory when starting a pending task.");
        Task task = findById(taskId);
        // Only a task done in advance inside an active release can be reopened.
        checkCanTaskBeReopen(task);
        executionService.reopenTask(task, commentText);
        return findById(taskId);
    }

    @Timed
    public Task retryTask(String taskId, String commentText) {
        Preconditions.checkArgument(!com.google.common.base.Strings.isNullOrEmpty(commentText), "Comment is mandatory when retrying a task.");
        Task task = findById(taskId);
        checkCanTaskBeRetried(task);
        executionService.retry(task, commentText);
        // Like failTask, returns the instance loaded before the retry call rather than a reload.
        return task;
    }

    @Timed
    public List<String> retryTasks(List<String> taskIds, String commentText) {
        return executeBulkActionSilently(taskIds, taskId -> retryTask(taskId, commentText));
    }

    @Timed
    public Task startPendingTask(String taskId, String commentText) {
        Preconditions.checkArgument(!com.google.common.base.Strings.isNullOrEmpty(commentText), "Comment is mandatory when starting a pending task.");
        Task task = findById(taskId);
        // No status check happens here; whether the task is actually pending is left to the
        // execution service.
        executionService.startPendingTask(taskId, task.getRelease(), commentText, User.AUTHENTICATED_USER);
        return findById(taskId);
    }

    @Timed
    public Task startWithInput(final String taskId, final List<Variable> variables) {
        return executionService.startWithInput(taskId, variables);
    }

    @Timed
    public List<Comment> getCommentsOfTask(String taskId) {
        // Live tasks read comments through the comment service, and archived tasks read them from
        // the archived task object.
        if(exists(taskId)) {
            return commentService.findByTask(taskId);
        } else if (archivingService.exists(taskId)) {
            return archivingService.getTask(taskId).getComments();
        } else {
            throw new LogFriendlyNotFoundException(String.format("Task [%s] does not exist in the repository or archive", taskId));
        }
    }

    @Timed
    public Comment addComment(Task task, String commentText) {
        Preconditions.checkArgument(!com.google.common.base.Strings.isNullOrEmpty(commentText), "A commentText is required.");
        // The comment is attributed to the currently authenticated user.
        return commentService.create(task, commentText, User.AUTHENTICATED_USER, true);
    }

    @Timed
    public List<String> addComments(List<Task> tasks, String commentText) {
        // Keeps the tasks whose comment creation did not throw and maps them to their ids.
        return executeBulkActionSilently(tasks, task -> addComment(task, commentText))
            .stream()
            .map(BaseConfigurationItem::getId)
            .collect(Collectors.toList());
    }

    @Timed
    public void applyNewTeam(String newTeam, Task task) {
        applyNewTeam(newTeam, task, true);
    }

    @Timed
    public void applyNewTeam(String newTeam, Task task, boolean doTaskLockOperationCheck) {
        // Callers may pass false to skip the lock check while keeping the state check and the
        // event.
        if (doTaskLockOperationCheck) {
            LockedTaskOperationChecks.checkUpdateTeams(task);
        }

        String previousTeam = task.getTeam();
        // Objects.equal treats two nulls as equal, so clearing an already empty team is a no-op
        // with no state check, write or event.
        if (!Objects.equal(newTeam, previousTeam)) {
            checkTaskIsUpdatable(task);

            // The whole release is cloned and the task taken from the clone, so the snapshot in
            // the event keeps its release context unaffected by the change below.
            Task original = CiCloneHelper.cloneCi(task.getRelease()).getTask(task.getId());

            task.setTeam(newTeam);
            taskRepository.update(task);
            eventBus.publish(new TaskUpdatedEvent(original, task));
        }
    }

    @Timed
    public Task reassignToOwner(String taskId, String newOwner){
        Task task = taskRepository.findById(taskId);
        // The lock check receives the permission checker so it can decide whether the owner change
        // is allowed on a locked task. The returned instance is the one mutated in place, without
        // decoration.
        LockedTaskOperationChecks.checkUpdateOwner(task, newOwner, permissions);
        applyNewOwner(newOwner, task);
        return task;
    }

    @Timed
    public List<String> reassignTasks(List<String> taskIds, String newTeam, String newOwner){
        // The team is applied before the owner, each on its own load. If the owner step throws,
        // the team change has already been persisted, but the id is still left out of the result.
        return executeBulkActionSilently(taskIds, taskId -> {
            applyNewTeam(newTeam, taskRepository.findById(taskId));
            reassignToOwner(taskId, newOwner);
            return null;
        });
    }

    @Timed
    public List<String> deleteTasks(List<String> taskIds) {
        return executeBulkActionSilently(taskIds, taskId -> {
            delete(taskId);
            return null;
        });
    }

    @Timed
    public void delete(String taskId) {
        Task task = findById(taskId);
        // Only planned tasks can be deleted; any other status fails before the lock check.
        Preconditions.checkArgument(task.isPlanned(), "Only planned tasks can be deleted. Task '%s' is %s.", task.getTitle(), task.getStatus());
        LockedTaskOperationChecks.checkDeleteTask(task);

        Release release = task.getRelease();
        // The task leaves the in-memory release first so the flag recomputation and link cleanup
        // see the release without it, then the repository removes it and the event follows.
        release.deleteTask(task);
        release.updateRealFlagStatus();
        clearLinks(task.getContainer(), task);

        taskRepository.delete(task);

        eventBus.publish(new TaskDeletedEvent(task));
    }

    @Timed
    public Task copyTask(String taskToCopyId, String targetContainerId, int targetPosition) {
        Preconditions.checkArgument(StringUtils.isNotEmpty(taskToCopyId), "Id of task to copy must be provided");
        Preconditions.checkArgument(StringUtils.isNotEmpty(targetContainerId), "Target container id must be provided");

        Task taskToCopy = findById(taskToCopyId);
        TaskContainer taskContainer = findContainerById(targetContainerId);

        // A position equal to the current size is accepted and appends the copy. The lower bound
        // of zero is checked later in the private copyTask.
        Preconditions.checkArgument(targetPosition <= taskContainer.getTasks().size(), "Target position must be between 0 and %s.", taskContainer.getTasks().size());

        return copyTask(taskToCopy, taskContainer, targetPosition);
    }

    @Timed
    public void notifyOverdueTasks(Release release, List<String> taskIds) {
        // Events are published for every task first, then all flag changes are written in one
        // repository call.
        forReleaseTasks(release, taskIds, this::sendOverdue);
    }

    private void sendOverdue(Task task) {
        eventBus.publish(new TaskOverdueEvent(task));
        task.setOverdueNotified(true);
    }

    @Timed
    public void notifyTasksDueSoon(Release release, List<String> taskIds) {
        forReleaseTasks(release, taskIds, this::sendDueSoon);
    }

    private void forReleaseTasks(Release release, List<String> taskIds, Consumer<Task> taskOperation) {
        // Tasks come from the in-memory release passed in, not from the repository. The terminal
        // toArray drives the stream, so each operation runs in id order before the single
        // updateTasks write.
        Task[] tasks = taskIds.stream().map(taskId -> {
            Task task = release.getTask(taskId);
            taskOperation.accept(task);
            return task;
        }).toArray(Task[]::new);

        taskRepository.updateTasks(tasks);
    }

    private void sendDueSoon(Task task) {
        eventBus.publish(new TaskDueSoonEvent(task));
        task.setDueSoonNotified(true);
    }

    @Timed
    public Task duplicateTask(String originTaskId) {
        Task taskToCopy = findById(originTaskId);
        TaskContainer container = taskToCopy.getContainer();
        // Index plus one puts the copy directly after the original; an original at index 2 yields
        // a copy at index 3.
        int targetPosition = container.getTasks().indexOf(taskToCopy) + 1;

        return copyTask(taskToCopy, container, targetPosition);
    }

    @Timed
    public Task moveTask(MovementIndexes movementIndexes) {
        // The branch is chosen by container id equality; moving between containers also
        // re-identifies the task.
        if (isTaskMovedWithinSameContainer(movementIndexes)) {
            return moveTaskWithinContainer(movementIndexes.getOriginContainerId(), movementIndexes.getOriginIndex(), movementIndexes.getTargetIndex());
        } else {
            return moveTaskBetweenContainers(movementIndexes.getOriginContainerId(), movementIndexes.getOriginIndex(), movementIndexes.getTargetContainerId(), movementIndexes.getTargetIndex());
        }
    }

    @Timed
    public String getTitle(String id) {
        return taskRepository.getTitle(id);
    }

    @Timed
    public Task lockTask(String id) {
        return setLock(id, true);
    }

    @Timed
    public Task unlockTask(String id) {
        return setLock(id, false);
    }

    @Timed
    public Set<String> getAllTags(int limitNumber) {
        return taskRepository.getAllTags(limitNumber);
    }

    @Timed
    public TaskStatus getStatus(String taskId) {
        return taskRepository.getStatus(taskId);
    }

    private Task setLock(String id, boolean lock) {
        Task task = taskRepository.findById(id);
        // The state check covers only the target task, not each task that gets relocked.
        checkTaskIsUpdatable(task);
        List<Task> updatedTasks = new ArrayList<>();

        // Only tasks whose lock flag differs are written and reported, so the event lists actual
        // changes. Locking an already locked subtree publishes an event with an empty list and
        // still updates the release properties.
        task.getAllTasks().stream()
            .filter(candidateTask -> candidateTask.isLocked() != lock)
            .forEach(taskToUpdate -> {
            taskToUpdate.setLocked(lock);
            taskRepository.updateTaskProperties(taskToUpdate);
            updatedTasks.add(taskToUpdate);
        });

        releaseService.updateReleaseProperties(null, task.getRelease());

        String releaseId = task.getRelease().getId();
        XLReleaseEvent event = lock ? new TasksLockedEvent(releaseId, updatedTasks) : new TasksUnlockedEvent(releaseId, updatedTasks);
        eventBus.publish(event);
        return task;
    }

    private void applyNewOwner(String newOwner, Task task) {
        String previousOwner = task.getOwner();
        // The comparison ignores case, so "Alice" and "alice" count as the same owner and nothing
        // is written.
        if (!StringUtils.equalsIgnoreCase(newOwner, previousOwner)) {
            checkTaskIsUpdatable(task);

            Task original = CiCloneHelper.cloneCi(task.getRelease()).getTask(task.getId());

            task.setOwner(newOwner);
            // Both notification flags are reset so the overdue and due-soon notifications can fire
            // again for the new owner.
            task.setOverdueNotified(false);
            task.setDueSoonNotified(false);

            // Rescanning picks up any variables the owner value references before the task is
            // written.
            VariablePersistenceHelper.scanAndBuildNewVariables(task.getRelease(), task, ciIdService);

            taskRepository.update(task);
            eventBus.publish(new TaskUpdatedEvent(original, task));
        }
    }

    private Task moveTaskWithinContainer(String containerId, Integer originIndex, Integer targetIndex) {
        TaskContainer taskContainer = findContainerById(containerId);
        // The list is the container's live task list, so the remove and add below reorder the
        // model directly.
        List<Task> tasks = taskContainer.getTasks();
        Task taskToMove = tasks.get(originIndex);
        // The cast assumes every container loaded here is a PlanItem. Both the container and the
        // task must be in a movable state.
        Preconditions.checkArgument(((PlanItem) taskContainer).isUpdatable() && taskToMove.isMovable(), "Only planned and completed in advance tasks can be moved");

        LockedTaskOperationChecks.checkMoveTask(taskToMove, taskContainer, taskContainer);

        // The target index applies to the list after removal. For example, with [A, B, C], origin
        // 0 and target 2, removing A gives [B, C] and inserting at 2 gives [B, C, A].
        tasks.remove(taskToMove);
        tasks.add(targetIndex, taskToMove);

        // Within one container the task keeps its id, so the same instance is passed as both the
        // old and the new task.
        Task savedTask = taskRepository.moveTask(taskToMove, taskToMove, taskContainer, taskContainer);
        eventBus.publish(new TaskMovedEvent(savedTask, originIndex, targetIndex, taskToMove.getId(), containerId, containerId));
        return savedTask;
    }

    private boolean isTaskMovedWithinSameContainer(MovementIndexes movementIndexes) {
        return movementIndexes.getOriginContainerId().equals(movementIndexes.getTargetContainerId());
    }

    private Task moveTaskBetweenContainers(String originContainerId, Integer originIndex, String targetContainerId, Integer targetIndex) {
        // The release is taken from the origin container id, and both containers are looked up
        // inside it, so a move never leaves the release.
        Release release = releaseService.findById(Ids.releaseIdFrom(originContainerId));
        TaskContainer originContainer = getTaskContainer(release, originContainerId);
        TaskContainer targetContainer = getTaskContainer(release, targetContainerId);

        List<Task> originContainerTasks = originContainer.getTasks();
        Task taskToMove = originContainerTasks.get(originIndex);
        Preconditions.checkArgument(taskToMove.isMovable() && ((PlanItem) originContainer).isUpdatable() && ((PlanItem) targetContainer).isUpdatable(), "Only planned and completed in advance tasks can be moved");
        LockedTaskOperationChecks.checkMoveTask(taskToMove, originContainer, targetContainer);

        // A task moving to another container gets a new id under the target container.
        String newId = getUniqueId(targetContainer.getId());

        // Links are cleared before cloning so the clone does not carry them; the clone is then
        // rewritten with the new id.
        clearLinks(originContainer, taskToMove);
        Task movedTask = CiCloneHelper.cloneCi(taskToMove);
        CiHelper.rewriteWithNewId(movedTask, newId);
        // The original leaves the origin list and the clone enters the target. The repository
        // receives both so it can replace the old id with the new one, and the event carries the
        // old id.
        originContainer.getTasks().remove(taskToMove);
        targetContainer.addTask(movedTask, targetIndex);
        movedTask.setContainer(targetContainer);

        Task savedTask = taskRepository.moveTask(taskToMove, movedTask, originContainer, targetContainer);
        eventBus.publish(new TaskMovedEvent(savedTask, originIndex, targetIndex, taskToMove.getId(), originContainerId, targetContainerId));
        return savedTask;
    }

    // Drops the links of the task from its parallel group
    private void clearLinks(TaskContainer originContainer, Task task) {
        // Acts only when the origin container is a parallel group, and rebuilds the link set
        // without every link that getLinksOf reports for the task.
        if (originContainer instanceof ParallelGroup) {
            Set<Link> allLinks = ((ParallelGroup) task.getContainer()).getLinks();
            Set<Link> links = allLinks.stream()
                .filter(l -> !((ParallelGroup) task.getContainer()).getLinksOf(task).contains(l)).collect(Collectors.toSet());
            ((ParallelGroup) task.getContainer()).setLinks(links);
        }
    }

    private TaskContainer getTaskContainer(Release release, String containerId) {
        // A non-phase id is looked up as a task and cast, so a task that is not a container fails
        // with ClassCastException.
        if (Ids.isPhaseId(containerId)) {
            return release.getPhase(containerId);
        } else {
            return (TaskContainer) release.getTask(containerId);
        }
    }

    private Task copyTask(Task taskToCopy, TaskContainer taskContainer, int targetPosition) {
        LockedTaskOperationChecks.checkCopyTask(taskToCopy);
        // A copy is refused into a parallel group that is already running, and a source task that
        // is neither updatable nor done in advance cannot be copied.
        boolean isInProgressParallelGroup = taskContainer instanceof ParallelGroup && ((ParallelGroup) taskContainer).isInProgress();
        boolean isUpdatableOrDoneInAdvance = taskToCopy.isUpdatable() || taskToCopy.isDoneInAdvance();

        Preconditions.checkArgument(!isInProgressParallelGroup, "Can't copy task within 'in progress' parallel group.");
        Preconditions.checkArgument(isUpdatableOrDoneInAdvance, "Can't copy task '%s' because it is %s.",
            taskToCopy.getTitle(), taskToCopy.getStatus());
        Preconditions.checkArgument(targetPosition >= 0, "Target position must be greater or equal to 0.");

        String newTaskId = getUniqueId(taskContainer.getId());

        // The source is cloned so it stays untouched. For example, the title "Deploy" becomes
        // "Deploy (copy)".
        Task copiedTaskTemplate = CiCloneHelper.cloneCi(taskToCopy);
        copiedTaskTemplate.setTitle(copiedTaskTemplate.getTitle() + " (copy)");

        // The copy's status is reset and its id rewritten before create, which then skips id
        // generation because newTaskId is not null.
        copiedTaskTemplate.resetToPlanned();
        CiHelper.rewriteWithNewId(copiedTaskTemplate, newTaskId);

        return create(taskContainer, newTaskId, copiedTaskTemplate, targetPosition, TaskCopiedEvent::new);
    }

    private boolean isScriptOrCustomScriptTask(Task task) {
        return task instanceof ScriptTask || task instanceof CustomScriptTask;
    }

    private void checkIsStatusUpdatable(Task task, String action) {
        // The status rule is checked before the group rule, so a non-in-progress group reports the
        // status message.
        if (!canUpdateInProgressStatus(task)) {
            throw new IllegalArgumentException("You can not " + action + " a task that is : not in progress, automated, or unassigned");
        }
        if (task.isTaskGroup()) {
            throw new IllegalArgumentException("You can not " + action + " a task group");
        }
    }

    private void checkIsReleaseActive(Release release) {
        Preconditions.checkState(release.isActive(), "The release '%s' must be in progress, failing or failed.", release.getTitle());
    }

    /**
     * Completing in advance needs an active release, no lock objection, and a planned, assigned,
     * non-automated task.
     */
    private void checkIsStatusCompletableInAdvance(Task task) {
        checkIsReleaseActive(task.getRelease());
        LockedTaskOperationChecks.checkCompleteTaskInAdvance(task);

        boolean isAutomated = (Boolean) task.getProperty("automated");
        if (!canUpdatePlannedStatus(task) || isAutomated) {
            throw new IllegalArgumentException("You can not complete in advance a task that is : not planned or unassigned or automated");
        }
    }

    private void checkIsTaskSkippable(Task task) {
        LockedTaskOperationChecks.checkSkipTask(task);
        // A task can be skipped when it is in progress, manual and assigned, or when it is failed
        // or running its failure handler and is either automated or assigned. A group must also
        // allow skipping.
        if (!canUpdateInProgressStatus(task) && !canUpdateFailedStatus(task)) {
            throw new IllegalArgumentException("You can not skip a task that is : (in progress and automated or unassigned) or (failed and not automated or unassigned)");
        }
        if (task.isTaskGroup() && !((TaskGroup) task).isSkippableOrRetriable()) {
            throw new IllegalArgumentException("You can not skip this task group");
        }
    }

    private void checkIsTaskSkippableInAdvance(Task task) {
        LockedTaskOperationChecks.checkSkipTask(task);
        // The planned-and-assigned check runs before the release-active check, so the messages
        // come in that order.
        if (!canUpdatePlannedStatus(task)) {
            throw new IllegalArgumentException("You can not skip in advance a task that is : not planned or unassigned");
        }
        checkIsReleaseActive(task.getRelease());
    }

    private void checkCanTaskBeRetried(Task task) {
        // A task can be retried when it is failed or running its failure handler and is automated
        // or assigned. Groups and unknown custom script tasks are further restricted.
        if (!canUpdateFailedStatus(task)) {
            throw new IllegalArgumentException("You can not retry a task that is : failed and not automated or unassigned");
        }
        if (task instanceof TaskGroup && !((TaskGroup) task).isSkippableOrRetriable()) {
            throw new IllegalArgumentException("You can not retry this task group");
        }
        if (task instanceof CustomScriptTask && ((CustomScriptTask) task).isUnknown()) {
            throw new IllegalArgumentException(String.format("You can not retry '%s' task", CustomScriptTask.UNKNOWN_TYPE));
        }
    }

    private void checkCanTaskBeReopen(Task task) {
        checkIsReleaseActive(task.getRelease());
        if (!task.isDoneInAdvance()) {
            throw new IllegalArgumentException("You can not reopen a task that is not done in advance");
        }
    }

    private void checkCanTaskBeAborted(Task task) {
        // While the task runs or its abort script runs, only BaseScriptTask subtypes can be
        // aborted. Otherwise the task must be evaluating a precondition, running its failure
        // handler, or verifying a facet.
        if (task.isInProgress() || task.isAbortScriptInProgress()) {
            Preconditions.checkArgument(task instanceof BaseScriptTask, "When a task in running, only ScriptTask or CustomScriptTask may be cancelled");
        } else {
            Preconditions.checkArgument(task.isPreconditionInProgress() || task.isFailureHandlerInProgress() || task.isFacetInProgress(), "`Only task currently evaluating a precondition, on failure handler state or verifying may be cancelled`");
        }
    }

    private boolean canUpdateInProgressStatus(Task task) {
        // Manual, in-progress work that has an owner or a team.
        return task.isInProgress() && !task.isAutomated() && (task.hasOwner() || task.hasTeam());
    }

    private boolean canUpdatePlannedStatus(Task task) {
        // Planned work that has an owner or a team; automation is checked separately by callers
        // that need it.
        return task.isPlanned() && (task.hasOwner() || task.hasTeam());
    }

    private boolean canUpdateFailedStatus(Task task) {
        // The automated flag is read through the generic property accessor and unboxed. Failed
        // tasks qualify if they are automated or assigned.
        boolean isAutomated = (Boolean) task.getProperty("automated");
        return (task.isFailed() || task.isFailureHandlerInProgress()) && (isAutomated || task.hasOwner() || task.hasTeam());
    }

    // Returns the items for which the action succeeded; failures are ignored
    private <T> List<T> executeBulkActionSilently(List<T> items, Function<T, ?> action) {
        // The stream is sequential, so items run in list order and the result keeps that order.
        // Any Exception counts as failure and is dropped, the action's return value is ignored,
        // and earlier side effects stay in place.
        return items.stream().filter(item -> {
            try {
                action.apply(item);
                return true;
            } catch (Exception e) {
                return false;
            }
        }).collect(Collectors.toList());
    }

    private void checkTaskIsUpdatable(Task task) throws IllegalArgumentException {
        Preconditions.checkArgument(task.isUpdatable(), "Can't update task '%s' because it is in state %s",
            task.getTitle(), task.getStatus());
    }

    private boolean isScheduledStartDateUpdatable(Task original, Task updated) {
        // Example: a planned task may move its date; an in-progress task keeps passing only while
        // both dates are equal, including both null.
        return original.isPlanned() || original.isPending() || Objects.equal(original.getScheduledStartDate(), updated.getScheduledStartDate());
    }

    private TaskUpdater getTaskUpdater(Class<? extends Task> taskType) {
        // The lookup is by exact class, so a subclass without its own updater falls back to the
        // Task.class entry rather than to its parent class's updater.
        TaskUpdater updater = taskUpdatersPerType.get(taskType);
        return updater != null
            ? updater
            : taskUpdatersPerType.get(Task.class);
    }

    private TaskContainer findContainerById(String containerId) {
        if (Ids.isPhaseId(containerId)) {
            // Phase ids load through the phase service; any other id is fully loaded as a task and
            // must be a TaskGroup.
            return phaseService.findById(containerId);
        } else {
            Task container = findById(containerId);
            if (!(container instanceof TaskGroup))
                throw new IllegalArgumentException("Task can only be added to phases or task groups");
            return (TaskGroup) container;
        }
    }

    /**
     * A null folder id means a global configuration. Otherwise the release id must begin with the
     * folder id and a slash. For example, folder "Folder1" matches release "Folder1/Release5" but
     * not "Folder12/Release5".
     */
    private boolean isGlobalOrAncestor(String folderId, Release release) {
        return folderId == null || release.getId().startsWith(folderId + "/");
    }

    private void checkIfConfigurationIsInherited(Release release, Set<ConfigurationItem> refs) {
        // Only BaseConfiguration references are checked, and others are ignored. An empty set
        // passes because allMatch on an empty stream is true.
        if (!refs.stream().filter(r -> r instanceof BaseConfiguration)
                .allMatch(r -> isGlobalOrAncestor(((BaseConfiguration) r).getFolderId(), release))) {
            throw new IllegalArgumentException("The configuration is not inherited by the release of the updated task");
        }
    }

    private Task createTask(Task task, Function<Task, TaskCreatedOrTypeChangedEvent> eventBuilder) {
        // Dates and configuration scope are validated first, and the status is then forced to
        // PLANNED whatever the incoming task carried.
        task.checkDatesValidity();
        checkIfConfigurationIsInherited(task.getRelease(), CiHelper.getExternalReferences(task));

        task.setStatus(TaskStatus.PLANNED);

        if (task instanceof CustomScriptTask) {
            PythonScript pythonScript = ((CustomScriptTask) task).getPythonScript();
            // Configuration references are resolved in the folder derived from the task id, so the
            // id must already be assigned at this point.
            ResolutionContext resolutionContext = ResolutionContext.apply(Ids.findFolderId(task.getId()));
            Preconditions.checkArgument(pythonScript != null, "Missing pythonScript definition");
            Preconditions.checkArgument(!CustomScriptTask.UNKNOWN_TYPE.equals(pythonScript.getType()), String.format("You can not create '%s' task", CustomScriptTask.UNKNOWN_TYPE));
            // The script's id is the task id plus "/PythonScript"; for example, task "X/T1" gets
            // script "X/T1/PythonScript".
            pythonScript.setId(task.getId() + "/" + "PythonScript");
            pythonScript.setCustomScriptTask((CustomScriptTask) task);
            populateCIReference(pythonScript, resolutionContext);
        } else if (task instanceof CreateReleaseTask) {
            List<Variable> variables = ((CreateReleaseTask) task).getTemplateVariables();
            // The variables of the template that will be created are re-identified under this
            // task's id.
            VariablePersistenceHelper.fixUpVariableIds(task.getId(), variables, ciIdService);
        }

        VariablePersistenceHelper.scanAndBuildNewVariables(task.getRelease(), task, ciIdService);

        // Rejects variables whose id belongs to a different release than the task. Variables
        // without an id are allowed through because they are new to this release.
        List<String> foreignVariableKeys = task.getReferencedVariables().stream()
            .filter(variable ->
                variable.getId() != null && task.getId() != null && !Ids.releaseIdFrom(variable.getId()).equals(Ids.releaseIdFrom(task.getId()))
            )
            .map(Variable::getKey)
            .collect(Collectors.toList());

        if (!foreignVariableKeys.isEmpty()) {
            throw new NotFoundException(String.format("Unable to create task with variables [%s] referencing another release.", String.join(", ", foreignVariableKeys)));
        }

        Task createdTask = taskRepository.create(task);
        // The builder's result is cast to XLReleaseEvent, so every builder passed in must produce
        // an event of that type.
        eventBus.publish((XLReleaseEvent) eventBuilder.apply(createdTask));

        return createdTask;
    }

    // Fills required, unset CI input properties with the first matching configuration
    private void populateCIReference(PythonScript pythonScript, ResolutionContext resolutionContext) {
        for (PropertyDescriptor propertyDescriptor : pythonScript.getInputProperties()) {
            // Only required CI-kind inputs that are still null are filled, and only when the
            // referenced type is a Configuration subtype. If no match exists in the folder
            // context, the property is set to null and so stays empty.
            if (propertyDescriptor.getKind() == PropertyKind.CI && propertyDescriptor.isRequired() && propertyDescriptor.get(pythonScript) == null) {
                Type referencedType = propertyDescriptor.getReferencedType();
                if (referencedType.isSubTypeOf(Type.valueOf(Configuration.class))) {
                    Configuration configuration = (Configuration) configurationRepository
                            .findFirstByType(referencedType, resolutionContext)
                            .orElse(null);
                    propertyDescriptor.set(pythonScript, configuration);
                }
            }
        }
    }

    private void checkContainerConditionsForAdding(TaskContainer container, Integer position) {
        LockedTaskOperationChecks.checkCreateTaskInContainer(container);

        final String message = "Can't add a task to the %s '%s' because it is in state %s.";
        // Phases enforce position bounds of 0 to size inclusive. Inserting before an existing task
        // requires that task to be planned or done in advance; for example, in a phase of 3 tasks,
        // position 3 appends with no neighbour check.
        if (container instanceof Phase) {
            Phase phase = (Phase) container;
            Preconditions.checkArgument(phase.isUpdatable(), message, "phase", phase.getTitle(), phase.getStatus());
            if (position != null) {
                Preconditions.checkArgument(position >= 0 && position <= phase.getTasks().size(), "Task index out of bounds");
                if (position < phase.getTasks().size()) {
                    Task taskAfterPosition = phase.getTasks().get(position);
                    Preconditions.checkArgument(taskAfterPosition.isPlanned() || taskAfterPosition.isDoneInAdvance(), "Can't add a task before a task that is active or done");
                }
            }
        } else if (container instanceof SequentialGroup) {
            SequentialGroup group = (SequentialGroup) container;
            Preconditions.checkArgument(group.isUpdatable(), message, "sequential group", group.getTitle(), group.getStatus());
        } else if (container instanceof ParallelGroup) {
            ParallelGroup group = (ParallelGroup) container;
            // Parallel groups accept new tasks only while planned, pending or waiting for input.
            // Container types other than these three pass with just the lock check.
            Preconditions.checkArgument(group.getStatus().isOneOf(TaskStatus.PLANNED, TaskStatus.PENDING, TaskStatus.WAITING_FOR_INPUT), message, "parallel group", group.getTitle(), group.getStatus());
        }
    }

    private void addToContainerAtPosition(TaskContainer container, Task task, Integer position) {
        // A null position appends at the end of the container's current task list.
        container.addTask(task, position != null ? position : container.getTasks().size());
        task.setContainer(container);
    }
}

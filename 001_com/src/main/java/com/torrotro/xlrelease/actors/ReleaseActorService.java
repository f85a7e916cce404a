/*
 * Maps each public call to a release lock and then delegates to a service or a repository. Single
 * calls derive one release id with Ids.releaseIdFrom and lock it in withRelease or run; bulk calls
 * lock every release of their ids in withReleases first. All calls share the locks map, which
 * gains one lock per release id and never drops it. Besides plain delegation the class schedules
 * pending tasks for their start date, moves queued script tasks back into progress and wraps a few
 * calls in futures that are already complete when returned.
 */
package com.torrotro.xlrelease.actors;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plumbing.scheduler.Scheduler;
import com.torrotro.xlrelease.api.v1.forms.VariableOrValue;
import com.torrotro.xlrelease.domain.Comment;
import com.torrotro.xlrelease.domain.Dependency;
import com.torrotro.xlrelease.domain.GateCondition;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.domain.events.TaskUpdatedEvent;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.domain.tasks.TaskUpdateDirective;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.notifications.actors.extension.TaskWatcherExecutionActorMessages;
import com.torrotro.xlrelease.repository.CiCloneHelper;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.PhaseVersion;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.repository.TaskRepository;
import com.torrotro.xlrelease.script.DefaultScriptService;
import com.torrotro.xlrelease.service.AttachmentService;
import com.torrotro.xlrelease.service.CommentService;
import com.torrotro.xlrelease.service.DependencyService;
import com.torrotro.xlrelease.service.ExecutionService;
import com.torrotro.xlrelease.service.GateConditionService;
import com.torrotro.xlrelease.service.PhaseService;
import com.torrotro.xlrelease.service.ReleaseService;
import com.torrotro.xlrelease.service.TaskService;
import com.torrotro.xlrelease.service.TeamService;
import com.torrotro.xlrelease.service.VariableService;
import com.torrotro.xlrelease.user.User;
import com.torrotro.xlrelease.views.MovementIndexes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import scala.Option;

/**
 * Runs every change of a release, one at a time: each call takes the lock of the release that the
 * id belongs to and runs the matching service method on the caller's thread, so that the changes
 * of one release never interleave. The locks are reentrant, so a change that leads to another one
 * of the same release on the same thread goes on. The *Async calls run on the scheduler, for
 * callers that are in the middle of a change themselves.
 */
@Service
public class ReleaseActorService {

    private static final Logger logger = LoggerFactory.getLogger(ReleaseActorService.class);

    /**
     * computeIfAbsent on the concurrent map gives every caller the same lock object for a release;
     * entries are added by lockOf only and are never removed.
     */
    private final Map<String, ReentrantLock> locks = new ConcurrentHashMap<>();

    private final ReleaseService releaseService;
    private final TaskService taskService;
    private final PhaseService phaseService;
    private final TeamService teamService;
    private final ExecutionService executionService;
    private final DependencyService dependencyService;
    private final VariableService variableService;
    private final GateConditionService gateConditionService;
    private final CommentService commentService;
    private final AttachmentService attachmentService;
    private final DefaultScriptService scriptService;
    private final ReleaseRepository releaseRepository;
    private final TaskRepository taskRepository;
    private final XLReleaseEventBus eventBus;
    private final Scheduler scheduler;

    /**
     * The services call back into this one, so they are looked up on first use.
     */
    @Autowired
    public ReleaseActorService(@Lazy ReleaseService releaseService, @Lazy TaskService taskService, @Lazy PhaseService phaseService,
                               @Lazy TeamService teamService, @Lazy ExecutionService executionService, @Lazy DependencyService dependencyService,
                               @Lazy VariableService variableService, @Lazy GateConditionService gateConditionService,
                               @Lazy CommentService commentService, @Lazy AttachmentService attachmentService,
                               @Lazy DefaultScriptService scriptService, ReleaseRepository releaseRepository, TaskRepository taskRepository,
                               XLReleaseEventBus eventBus, Scheduler scheduler) {
        this.releaseService = releaseService;
        this.taskService = taskService;
        this.phaseService = phaseService;
        this.teamService = teamService;
        this.executionService = executionService;
        this.dependencyService = dependencyService;
        this.variableService = variableService;
        this.gateConditionService = gateConditionService;
        this.commentService = commentService;
        this.attachmentService = attachmentService;
        this.scriptService = scriptService;
        this.releaseRepository = releaseRepository;
        this.taskRepository = taskRepository;
        this.eventBus = eventBus;
        this.scheduler = scheduler;
    }

    public Release startRelease(String releaseId, User user) {
        // The release is read inside the lock, so the start sees every change that finished before
        // it.
        return withRelease(releaseId, () -> executionService.start(releaseService.findById(releaseId), user));
    }

    public Release startRelease(String releaseId, User user, boolean releaseStartedImmediatelyAfterBeingCreated) {
        return withRelease(releaseId, () -> executionService.start(releaseService.findById(releaseId), user, releaseStartedImmediatelyAfterBeingCreated));
    }

    public List<String> startReleases(List<String> releaseIds, User user) {
        // Every release named by the ids is locked before startReleases runs, so none of them can
        // change while the batch starts.
        return withReleases(releaseIds, () -> executionService.startReleases(releaseIds, user));
    }

    public Release abortRelease(String releaseId, String abortComment) {
        return withRelease(releaseId, () -> executionService.abort(releaseId, abortComment));
    }

    public List<String> abortReleases(List<String> releaseIds, String abortComment) {
        return withReleases(releaseIds, () -> executionService.abortReleases(releaseIds, abortComment));
    }

    public Release resume(String releaseId) {
        return withRelease(releaseId, () -> executionService.resume(releaseId));
    }

    /** Plans the phases again from the task; the release then waits, paused, until it is resumed. */
    public Release restartPhase(String releaseId, String phaseId, String taskId, PhaseVersion phaseVersion) {
        return restartPhase(releaseId, phaseId, taskId, phaseVersion, false);
    }

    public Release restartPhase(String releaseId, String phaseId, String taskId, PhaseVersion phaseVersion, boolean resumeRelease) {
        return withRelease(releaseId, () -> phaseService.restartPhases(releaseId, phaseId, taskId, phaseVersion, resumeRelease));
    }

    public Release updateRelease(String releaseId, Release release) {
        return withRelease(releaseId, () -> releaseService.updateRelease(releaseId, release));
    }

    public Release updateTemplate(String templateId, Release template) {
        // Template ids go through the same Ids.releaseIdFrom mapping, so a template is locked like
        // a release.
        return withRelease(templateId, () -> releaseService.updateTemplate(templateId, template));
    }

    public void deleteRelease(String releaseId) {
        run(releaseId, () -> releaseService.delete(releaseId));
    }

    public void deleteTemplate(String templateId) {
        run(templateId, () -> releaseService.deleteTemplate(templateId));
    }

    /** A release started by a trigger of the template has ended. */
    public void decrementRunningReleasesCount(String templateId) {
        // Locking the template makes concurrent ends of its triggered releases decrement the count
        // one at a time, each on a template read inside the lock.
        run(templateId, () -> releaseService.decrementRunningTriggeredReleasesCount(releaseRepository.findById(templateId)));
    }

    public Phase addPhase(String releaseId) {
        return withRelease(releaseId, () -> phaseService.create(releaseId));
    }

    public Phase addPhase(String releaseId, Phase phase, Integer position) {
        return withRelease(releaseId, () -> phaseService.create(releaseId, phase, position));
    }

    public Phase copyPhase(String releaseId, String phaseId, int targetPosition) {
        // The release is read from the repository inside the lock and handed to the phase service
        // as it stands then.
        return withRelease(releaseId, () -> phaseService.copyPhase(releaseRepository.findById(releaseId), phaseId, targetPosition));
    }

    public Phase duplicatePhase(String releaseId, String phaseId) {
        return withRelease(releaseId, () -> phaseService.duplicatePhase(releaseRepository.findById(releaseId), phaseId));
    }

    public Phase movePhase(String releaseId, MovementIndexes movementIndexes) {
        return withRelease(releaseId, () -> phaseService.movePhase(releaseRepository.findById(releaseId), movementIndexes));
    }

    public Phase updatePhase(String phaseId, Phase phase) {
        // The lock belongs to the release that the phase id maps to; no release id is passed.
        return withRelease(phaseId, () -> phaseService.update(phaseId, phase));
    }

    public void deletePhase(String phaseId) {
        run(phaseId, () -> phaseService.delete(phaseId));
    }

    public Task createTask(String containerId, Task task) {
        // The container is locked through the release its id maps to.
        return withRelease(containerId, () -> taskService.create(containerId, task));
    }

    public Task createTask(String containerId, Task task, Integer position) {
        return withRelease(containerId, () -> taskService.create(containerId, task, position));
    }

    public Task updateTask(String taskId, Task task, Set<TaskUpdateDirective> updateDirectives) {
        return updateTask(taskId, task, updateDirectives, false);
    }

    public Task updateTask(String taskId, Task task, Set<TaskUpdateDirective> updateDirectives, boolean overrideLock) {
        // overrideLock concerns the task's own lock in TaskService; the release lock here is taken
        // either way.
        return withRelease(taskId, () -> taskService.updateTaskWith(taskId, task, updateDirectives, overrideLock));
    }

    public Task copyTask(String taskId, String targetContainerId, int targetPosition) {
        // The lock taken is that of the release the target container id maps to.
        return withRelease(targetContainerId, () -> taskService.copyTask(taskId, targetContainerId, targetPosition));
    }

    public Task duplicateTask(String releaseId, String taskId) {
        // The lock comes from the task id's release.
        return withRelease(taskId, () -> taskService.duplicateTask(taskId));
    }

    public Task moveTask(String releaseId, MovementIndexes movementIndexes) {
        // The lock comes from the origin container of the movement.
        return withRelease(movementIndexes.getOriginContainerId(), () -> taskService.moveTask(movementIndexes));
    }

    public Task changeTaskType(String taskId, Type newTaskType) {
        return withRelease(taskId, () -> taskService.changeTaskType(taskId, newTaskType));
    }

    public void deleteTask(String taskId) {
        run(taskId, () -> taskService.delete(taskId));
    }

    public List<String> deleteTasks(List<String> taskIds) {
        // Tasks from several releases are deleted under all of their release locks at once.
        return withReleases(taskIds, () -> taskService.deleteTasks(taskIds));
    }

    public Task lockTask(String taskId) {
        // lockTask and unlockTask change the task's lock kept by TaskService; the ReentrantLock of
        // the release is only held for the length of the call.
        return withRelease(taskId, () -> taskService.lockTask(taskId));
    }

    public Task unlockTask(String taskId) {
        return withRelease(taskId, () -> taskService.unlockTask(taskId));
    }

    public Task completeTask(String taskId, String comment) {
        return withRelease(taskId, () -> taskService.completeTask(taskId, comment));
    }

    public List<String> completeTasks(List<String> taskIds, String comment) {
        return withReleases(taskIds, () -> taskService.completeTasks(taskIds, comment));
    }

    public Task skipTask(String taskId, String comment, User user) {
        return withRelease(taskId, () -> taskService.skipTask(taskId, comment, user));
    }

    public List<String> skipTasks(List<String> taskIds, String comment, User user) {
        return withReleases(taskIds, () -> taskService.skipTasks(taskIds, comment, user));
    }

    public Task failTaskManually(String taskId, String comment) {
        return withRelease(taskId, () -> taskService.failTask(taskId, comment));
    }

    public List<String> failTasksManually(List<String> taskIds, String comment) {
        return withReleases(taskIds, () -> taskService.failTasks(taskIds, comment));
    }

    public Task abortTask(String taskId, String comment) {
        return withRelease(taskId, () -> taskService.abortTask(taskId, comment));
    }

    public List<String> abortTasks(List<String> taskIds, String comment) {
        return withReleases(taskIds, () -> taskService.abortTasks(taskIds, comment));
    }

    public Task retryTask(String taskId, String comment) {
        return withRelease(taskId, () -> taskService.retryTask(taskId, comment));
    }

    public List<String> retryTasks(List<String> taskIds, String comment) {
        return withReleases(taskIds, () -> taskService.retryTasks(taskIds, comment));
    }

    public Task reopenTask(String taskId, String comment) {
        return withRelease(taskId, () -> taskService.reopenTask(taskId, comment));
    }

    public List<String> reopenTasks(List<String> taskIds, String comment) {
        return withReleases(taskIds, () -> taskService.reopenTasks(taskIds, comment));
    }

    /** Starts a pending task now. */
    public Task startTask(String taskId, String comment) {
        return withRelease(taskId, () -> taskService.startPendingTask(taskId, comment));
    }

    /**
     * Starts the pending task as the system when its scheduled start date comes; a date moved later waits again.
     */
    public void startPendingTaskOnScheduledDate(String taskId, Date scheduledStartDate) {
        // The delay is clamped at zero, so a start date already in the past runs the check at
        // once; when it fires, the check runs under the task's release lock.
        scheduler.scheduleOnce(() -> run(taskId, () -> {
            Task task = taskRepository.findById(taskId);
            // The task is read again when the timer fires: still pending with a date that is now
            // in the future waits again for that date, still pending with a date that has come
            // starts it, and a task no longer pending is left alone.
            if (task.isPending() && task.getScheduledStartDate().after(new Date())) {
                // Rescheduling only books a new timer, so the lock is released right after and not
                // held for the new wait.
                startPendingTaskOnScheduledDate(taskId, task.getScheduledStartDate());
            } else if (task.isPending()) {
                // The start has no comment and runs as the system user, on the release the task
                // holds.
                executionService.startPendingTask(taskId, task.getRelease(), null, User.SYSTEM);
            }
        }), Math.max(0, scheduledStartDate.getTime() - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
    }

    public Task startTaskWithInput(String taskId, List<Variable> variables) {
        return withRelease(taskId, () -> taskService.startWithInput(taskId, variables));
    }

    public Task reassignTaskToOwner(String taskId, String owner) {
        return withRelease(taskId, () -> taskService.reassignToOwner(taskId, owner));
    }

    public Task reassignTaskToTeam(String taskId, String team) {
        return withRelease(taskId, () -> {
            // The task read here under the lock is changed by applyNewTeam and returned as that
            // same object.
            Task task = taskRepository.findById(taskId);
            taskService.applyNewTeam(team, task);
            return task;
        });
    }

    public List<String> reassignTasks(List<String> taskIds, String team, String owner) {
        return withReleases(taskIds, () -> taskService.reassignTasks(taskIds, team, owner));
    }

    /** The watchers of the task once the command has changed them. */
    public Set<String> executeCommand(String taskId, TaskWatcherExecutionActorMessages.WatcherCommand command) {
        return withRelease(taskId, () -> {
            Task task = taskRepository.findById(taskId);
            // The release is cloned before the command changes the watchers, so the event gets the
            // task as it was next to the changed one.
            Task original = CiCloneHelper.cloneCi(task.getRelease()).getTask(task.getId());
            command.applyTo(task.getWatchers());
            taskRepository.update(task);
            // The event is published while the release lock is still held.
            eventBus.publish(new TaskUpdatedEvent(original, task));
            return task.getWatchers();
        });
    }

    public Comment addCommentToTask(String taskId, String text) {
        return withRelease(taskId, () -> taskService.addComment(taskService.findById(taskId), text));
    }

    /** Appends text to the comment of the id, or to a new script output comment when the id is blank; gives its id. */
    public String appendComment(Task task, String commentId, String text) {
        return withRelease(task.getId(), () -> commentService.appendComment(task, commentId, text));
    }

    /** The ids of the tasks that got the comment; tasks that cannot be read are left out. */
    public List<String> addCommentToTasks(List<String> taskIds, String text) {
        // Locks are taken for every id's release, including tasks that are then not found.
        return withReleases(taskIds, () -> {
            List<Task> tasks = new ArrayList<>();
            for (String taskId : taskIds) {
                try {
                    // Only RuntimeException is caught, and such a task is left out of the list
                    // passed to addComments.
                    tasks.add(taskService.findById(taskId));
                } catch (RuntimeException e) {
                    logger.debug("Cannot comment on task {}", taskId, e);
                }
            }
            return taskService.addComments(tasks, text);
        });
    }

    public Comment updateComment(String commentId, String text) {
        // The parent id of the comment id is read as the task that holds it, and the lock comes
        // from the comment id's release.
        return withRelease(commentId, () -> commentService.update(taskService.findById(Ids.getParentId(commentId)), commentId, text));
    }

    public void deleteComment(String commentId) {
        run(commentId, () -> commentService.delete(taskService.findById(Ids.getParentId(commentId)), commentId));
    }

    public void deleteAttachment(String releaseId, String attachmentId) {
        run(releaseId, () -> attachmentService.deleteAttachment(releaseId, attachmentId));
    }

    public void deleteAttachmentFromTask(String releaseId, String taskId, String attachmentId) {
        // The lock comes from the task id's release, not from the releaseId argument.
        run(taskId, () -> attachmentService.deleteAttachmentFromTask(releaseId, taskId, attachmentId));
    }

    public GateCondition createGateCondition(String gateId) {
        return withRelease(gateId, () -> gateConditionService.create(gateId));
    }

    public GateCondition updateGateCondition(String conditionId, GateCondition condition) {
        return withRelease(conditionId, () -> gateConditionService.update(conditionId, condition));
    }

    public void deleteGateCondition(String conditionId) {
        run(conditionId, () -> gateConditionService.delete(conditionId));
    }

    public Dependency createDependency(String gateId, String targetIdOrVariable) {
        return withRelease(gateId, () -> dependencyService.create(gateId, targetIdOrVariable));
    }

    /** The first id is the release or the gate that holds the dependency. */
    public Dependency updateDependency(String releaseId, String dependencyId, String targetIdOrVariable) {
        // The lock comes from the release that the dependency id maps to.
        return withRelease(dependencyId, () -> dependencyService.update(dependencyId, targetIdOrVariable));
    }

    public void deleteDependency(String releaseId, String dependencyId) {
        run(dependencyId, () -> dependencyService.delete(dependencyId));
    }

    public Team addTeam(String releaseId, Team team) {
        return withRelease(releaseId, () -> teamService.addTeam(releaseRepository.findById(releaseId), team));
    }

    public Team updateTeam(String teamId, Team team) {
        return withRelease(teamId, () -> teamService.updateTeam(teamId, team));
    }

    public List<Team> updateTeams(String releaseId, List<Team> teams) {
        // One lock covers the update of all the teams of the release.
        return withRelease(releaseId, () -> teamService.updateTeams(releaseId, teams));
    }

    public void deleteTeam(String teamId) {
        run(teamId, () -> {
            // The release is read inside the lock and given its stored teams before the team is
            // deleted from it.
            Release release = releaseRepository.findById(Ids.releaseIdFrom(teamId));
            teamService.decorateWithStoredTeams(release);
            teamService.deleteTeam(release, teamId);
        });
    }

    public Variable createVariable(Variable variable, String releaseId) {
        return withRelease(releaseId, () -> variableService.createVariable(variable, releaseId));
    }

    public Variable updateVariable(String variableId, Variable variable) {
        return withRelease(variableId, () -> variableService.updateVariable(variableId, variable));
    }

    public Variable renameVariable(String variableId, Variable variable) {
        return withRelease(variableId, () -> variableService.renameVariable(variableId, variable));
    }

    public void replaceVariable(Variable variable, VariableOrValue replacement) {
        // The lock comes from the variable's own id.
        run(variable.getId(), () -> variableService.replaceVariable(variable, replacement));
    }

    public void deleteVariable(String variableId) {
        run(variableId, () -> variableService.deleteVariable(variableId));
    }

    public Release updateVariables(String releaseId, List<Variable> variables) {
        return withRelease(releaseId, () -> releaseService.updateVariables(releaseId, variables));
    }

    public void markTaskAsDone(TaskStatus status, String taskId, String comment, User user) {
        // releaseOf runs inside the lambda, so the release is read while its lock is held.
        run(taskId, () -> executionService.markTaskAsDone(releaseOf(taskId), status, taskId, comment, user));
    }

    public void markTaskAsDone(TaskStatus status, String taskId, String comment, Option<String> logArtifactId, User user) {
        // The Scala Option becomes a Java Optional: None gives null from getOrElse and so
        // Optional.empty.
        run(taskId, () -> executionService.markTaskAsDone(releaseOf(taskId), status, taskId, comment, Optional.ofNullable(logArtifactId.getOrElse(() -> null)), user));
    }

    public void markTaskAsDoneAsync(TaskStatus status, String taskId, String comment, User user) {
        // The scheduler thread takes the lock itself, so a caller in the middle of a change of the
        // same release does not block; that thread waits until the caller releases the lock, and
        // any exception stays on the scheduler thread.
        scheduler.execute(() -> markTaskAsDone(status, taskId, comment, user));
    }

    public void failScriptTask(String taskId, String log, String executionId, Option<String> logArtifactId) {
        // The failure is keyed by task and execution id; unlike failTask, no release is read here.
        run(taskId, () -> executionService.scriptFailed(taskId, log, executionId, Optional.ofNullable(logArtifactId.getOrElse(() -> null))));
    }

    public void failTask(String taskId, String comment, User user) {
        run(taskId, () -> executionService.fail(taskId, comment, user, releaseOf(taskId)));
    }

    public void failTaskAsync(String taskId, String comment, User user) {
        // Same hand-off to the scheduler as markTaskAsDoneAsync, for failing a task from inside
        // another change.
        scheduler.execute(() -> failTask(taskId, comment, user));
    }

    public Future<Object> failTaskFuture(String taskId, String comment, User user, Option<Object> ignored) {
        // failTask runs on the caller's thread, so the future is done when returned and holds a
        // RuntimeException instead of throwing it.
        return completion(() -> failTask(taskId, comment, user));
    }

    public void taskPreconditionValidated(String taskId) {
        // The release is read under the lock and passed along with the task id.
        run(taskId, () -> executionService.taskPreconditionValidated(taskId, releaseOf(taskId)));
    }

    public DefaultScriptService.UpdatedVariables saveScriptResults(String taskId, DefaultScriptService.ScriptTaskResults results) {
        return withRelease(taskId, () -> scriptService.saveScriptResults(taskId, results));
    }

    public void saveCustomScriptResults(String taskId, DefaultScriptService.CustomScriptTaskResults results) {
        // The custom script results are saved under the release lock, and nothing is returned.
        run(taskId, () -> scriptService.saveCustomScriptResults(taskId, results));
    }

    /** In this process a task waits for nothing before it runs. */
    public void backpressureWait(String taskId) {
        // Nothing waits here; the call only logs at debug level.
        logger.debug("Task {} goes on without waiting", taskId);
    }

    /** Puts a task whose run was cancelled or refused back in the queue it came from. */
    public Future<Object> queueTaskFutureWithRetry(String taskId, TaskStatus queuedStatus, String executionId) {
        // The work runs on the caller's thread under the lock; the queued status is set only while
        // the given execution id is still the one the task is running, otherwise the task is left
        // as it is.
        return completion(() -> run(taskId, () -> {
            Task task = taskRepository.findById(taskId);
            if (task.isStillExecutingScript(executionId)) {
                task.setStatus(queuedStatus);
                taskRepository.update(task);
            }
        }));
    }

    /** Runs again what a queued task was about to run. */
    public void resumeQueuedTask(String taskId, String executionId) {
        run(taskId, () -> {
            Task task = taskRepository.findById(taskId);
            // A different execution id means the call no longer matches what the task is running,
            // so nothing changes.
            if (!task.isStillExecutingScript(executionId)) {
                return;
            }
            // Each queued status moves to its in-progress status and is saved before the matching
            // executor call; for example ABORT_SCRIPT_QUEUED becomes ABORT_SCRIPT_IN_PROGRESS and
            // then runs the abort script, and any other status does nothing.
            if (task.getStatus() == TaskStatus.FAILURE_HANDLER_QUEUED) {
                task.setStatus(TaskStatus.FAILURE_HANDLER_IN_PROGRESS);
                taskRepository.update(task);
                executionService.executeFailureHandler(task);
            } else if (task.getStatus() == TaskStatus.ABORT_SCRIPT_QUEUED) {
                task.setStatus(TaskStatus.ABORT_SCRIPT_IN_PROGRESS);
                taskRepository.update(task);
                executionService.executeAbortScript(task);
            } else if (task.getStatus() == TaskStatus.QUEUED) {
                task.setStatus(TaskStatus.IN_PROGRESS);
                taskRepository.update(task);
                executionService.executeTask(task);
            }
        });
    }

    private Release releaseOf(String id) {
        // Any nested id, such as a task or phase id, is mapped to its release id before the
        // release is read.
        return releaseRepository.findById(Ids.releaseIdFrom(id));
    }

    private <T> T withRelease(String id, Supplier<T> action) {
        // The lock is reentrant, so a service call that comes back into this class on the same
        // thread for the same release goes on without blocking.
        ReentrantLock lock = lockOf(Ids.releaseIdFrom(id));
        lock.lock();
        try {
            // An exception from the action propagates to the caller after the finally block has
            // released the lock.
            return action.get();
        } finally {
            lock.unlock();
        }
    }

    private void run(String id, Runnable action) {
        // Runnable actions return null so they can share the locking of withRelease.
        withRelease(id, () -> {
            action.run();
            return null;
        });
    }

    /** Takes the locks of all the releases in the order of their ids, so that two bulk calls never wait on each other. */
    private <T> T withReleases(Collection<String> ids, Supplier<T> action) {
        List<ReentrantLock> taken = new ArrayList<>();
        try {
            // The TreeSet both removes duplicate release ids and sorts them, so ids in releases B,
            // A and B lock A and then B, each once.
            for (String releaseId : ids.stream().map(Ids::releaseIdFrom).collect(Collectors.toCollection(TreeSet::new))) {
                ReentrantLock lock = lockOf(releaseId);
                lock.lock();
                // A lock is recorded only after it is held, so if a later step throws, the finally
                // block releases exactly the locks taken so far.
                taken.add(lock);
            }
            return action.get();
        } finally {
            // Locks are released in the reverse of the order they were taken.
            Collections.reverse(taken);
            taken.forEach(ReentrantLock::unlock);
        }
    }

    private ReentrantLock lockOf(String releaseId) {
        return locks.computeIfAbsent(releaseId, id -> new ReentrantLock());
    }

    private static Future<Object> completion(Runnable action) {
        // The action runs at once on the caller's thread; a RuntimeException completes the future
        // exceptionally, while an Error is not caught and propagates.
        CompletableFuture<Object> future = new CompletableFuture<>();
        try {
            action.run();
            future.complete(null);
        } catch (RuntimeException e) {
            future.completeExceptionally(e);
        }
        return future;
    }
}

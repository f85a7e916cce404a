/*
 * Runs the lifecycle of releases and their tasks: starting, aborting, resuming, completing,
 * failing, retrying, reopening and executing them. Most operations ask the Release or Task domain
 * object for a Changes set and then push it through one pipeline. That pipeline runs action
 * interceptors, backs up tasks, persists through ChangeExecutionService, dispatches post actions
 * back to this visitor, and publishes events. Gate tasks in other releases that depend on the
 * updated plan items are then completed or failed asynchronously through the actor service. Task
 * execution goes to the TaskExecutor registered for the task's exact class, or to the "jython"
 * ScriptService, whose callbacks report results back through the actor service.
 */
package com.torrotro.xlrelease.service;

import com.codahale.metrics.annotation.Timed;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.deployit.util.Tuple;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.api.internal.DecoratorsCache;
import com.torrotro.xlrelease.api.internal.InternalMetadataDecoratorService;
import com.torrotro.xlrelease.api.internal.ReleaseGlobalAndFolderVariablesDecorator;
import com.torrotro.xlrelease.api.internal.ReleaseServerUrlDecorator;
import com.torrotro.xlrelease.domain.BaseScriptTask;
import com.torrotro.xlrelease.domain.Changes;
import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.FailureReasons;
import com.torrotro.xlrelease.domain.PlanItem;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.blackout.BlackoutMetadata;
import com.torrotro.xlrelease.domain.events.ReleaseBulkAbortedEvent;
import com.torrotro.xlrelease.domain.events.ReleaseBulkStartedEvent;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.domain.tasks.TaskExecutor;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.events.XLReleaseOperations;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.repository.TaskRepository;
import com.torrotro.xlrelease.repository.query.ResolveOptionsBuilder;
import com.torrotro.xlrelease.script.ScriptCallback;
import com.torrotro.xlrelease.script.ScriptLifeCycle;
import com.torrotro.xlrelease.script.ScriptService;
import com.torrotro.xlrelease.user.User;
import com.torrotro.xlrelease.utils.SensitiveValueScrubber;
import com.torrotro.xlrelease.variable.VariableHelper;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import scala.Option;

@Service
public class ExecutionService implements ExecutionServiceVisitor {

    private static final Logger logger = LoggerFactory.getLogger(ExecutionService.class);
    private ReleaseRepository releaseRepository;
    private TaskRepository taskRepository;
    private DependencyService dependencyService;
    private ScriptLifeCycle scriptLifeCycle;
    private TaskBackup taskBackup;
    private ReleaseActorService releaseActorService;
    private XLReleaseEventBus eventBus;
    private TeamService teamService;
    private ChangeExecutionService changeExecutionService;

    /**
     * Keyed by ScriptService.engine(), so a later service reporting the same engine replaces an
     * earlier one. Only the "jython" entry is read in this class.
     */
    private Map<String, ScriptService> scriptServices = new HashMap<>();
    /**
     * Keyed by the exact class from TaskExecutor.getTaskClass(). executeTask looks up
     * task.getClass(), so a task subclass without its own registration finds no executor.
     */
    private Map<Class<? extends Task>, TaskExecutor<? extends Task>> taskExecutorsPerType = new HashMap<>();
    private InternalMetadataDecoratorService decoratorService;

    @Autowired
    public ExecutionService(ReleaseRepository releaseRepository, TaskRepository taskRepository,
                            DependencyService dependencyService, ScriptLifeCycle scriptLifeCycle,
                            TaskBackup taskBackup, ReleaseActorService releaseActorService,
                            XLReleaseEventBus eventBus, List<? extends TaskExecutor<? extends Task>> taskExecutors,
                            Collection<? extends ScriptService> scriptServices,
                            InternalMetadataDecoratorService decoratorService, TeamService teamService,
                            ChangeExecutionService changeExecutionService) {
        this.releaseRepository = releaseRepository;
        this.taskRepository = taskRepository;
        this.dependencyService = dependencyService;
        this.scriptLifeCycle = scriptLifeCycle;
        this.taskBackup = taskBackup;
        this.releaseActorService = releaseActorService;
        this.eventBus = eventBus;
        this.decoratorService = decoratorService;
        this.teamService = teamService;
        this.changeExecutionService = changeExecutionService;

        // Duplicate executors for one task class throw here, so a misconfigured context fails when
        // the service is built rather than when the task runs.
        setTaskExecutors(taskExecutors);
        scriptServices.forEach(scriptService -> this.scriptServices.put(scriptService.engine(), scriptService));
    }

    /**
     * Allows at most one executor per task class; the exception names the class and both
     * conflicting executors.
     */
    private void setTaskExecutors(List<? extends TaskExecutor<? extends Task>> taskExecutors) {
        taskExecutors.forEach(executor -> {
            Class<? extends Task> taskType = executor.getTaskClass();
            if (taskExecutorsPerType.containsKey(taskType)) {
                throw new IllegalStateException(
                        String.format("Two executors are registered for the same task type %s: %s and %s", taskType,
                                taskExecutorsPerType.get(taskType), executor));
            }
            taskExecutorsPerType.put(taskType, executor);
        });
    }

    /**
     * Metadata is decorated before release.start() so the domain call can see blackout periods,
     * global and folder variables and the server URL.
     */
    @Timed
    public Release start(Release release, User user) {
        decorateWithMetadata(release);
        Changes changes = release.start();
        processChangesAndPublishOperations(changes, user);

        return release;
    }


    /**
     * Same pipeline as the two-argument start; the flag is only passed through to Release.start.
     */
    @Timed
    public Release start(Release release, User user, boolean releaseStartedImmediatelyAfterBeingCreated) {
        decorateWithMetadata(release);
        Changes changes = release.start(releaseStartedImmediatelyAfterBeingCreated);
        processChangesAndPublishOperations(changes, user);

        return release;
    }

    /**
     * Starts each release and applies its changes one at a time. An exception for one id, whether
     * on loading, decorating or starting, is logged, and the loop moves on to the next id.
     * After-events and dependent-gate completion are held back until the single bulk event has
     * been published. Example: ids [A, B, C] where B throws returns [A, C], and only A and C
     * appear in the ReleaseBulkStartedEvent.
     */
    @Timed
    public List<String> startReleases(List<String> releaseIds, User user) {
        List<Release> startedReleases = new ArrayList<>();
        List<Changes> changesList = new ArrayList<>();
        for (String releaseId : releaseIds) {
            try {
                Release release = releaseRepository.findById(releaseId);
                // The release loaded from the repository gets its stored teams attached before the
                // domain start call.
                teamService.decorateWithStoredTeams(release);
                decorateWithMetadata(release);

                Changes changes = release.startAsPartOfBulkOperation();
                publishBeforeEvents(changes);
                processChanges(changes, user);

                changesList.add(changes);
                startedReleases.add(release);

            } catch (Exception exception) {
                logger.error(String.format("Unable to start release with id: %s", releaseId), exception);
            }
        }
        // No bulk event is published when every id failed or the list was empty.
        if (!startedReleases.isEmpty()) eventBus.publish(new ReleaseBulkStartedEvent(startedReleases));
        changesList.forEach(bulkChanges -> {
            publishAfterEvents(bulkChanges);
            completeDependentGates(bulkChanges);
        });

        return startedReleases.stream()
            .map(BaseConfigurationItem::getId)
            .collect(Collectors.toList());
    }

    /**
     * Both checks throw IllegalStateException before anything changes. Unlike start, this path
     * applies changes without task backup or post actions. It then fails gates that depend on this
     * release, using its title in the reason.
     */
    @Timed
    public Release abort(String releaseId, String abortComment) {
        Release release = releaseRepository.findById(releaseId);
        Preconditions.checkState(release.hasNoAutomatedTaskRunning(), "The release %s could not be aborted because it has automated tasks that are in progress.", release.getTitle());
        Preconditions.checkState(release.getStatus() != ReleaseStatus.COMPLETED, "You can not abort completed release.", release.getTitle());
        teamService.decorateWithStoredTeams(release);
        decorateWithMetadata(release);
        Changes changes = release.abort(abortComment);
        publishBeforeEvents(changes);
        applyChanges(changes, User.AUTHENTICATED_USER);
        publishAfterEvents(changes);
        failDependentGates(changes, release.getTitle());
        return release;
    }

    /**
     * Same deferral pattern as startReleases. Per-release checks and changes happen in the loop, a
     * failing id is logged and skipped, and after-events and dependent-gate failure run only after
     * the one ReleaseBulkAbortedEvent.
     */
    @Timed
    public List<String> abortReleases(List<String> releaseIds, String abortComment) {
        List<Tuple<Release, Changes>> releaseChangesPair = new ArrayList<>();
        for (String releaseId : releaseIds) {
            try {
                Release release = releaseRepository.findById(releaseId);
                Preconditions.checkState(release.hasNoAutomatedTaskRunning(), "The release %s could not be aborted because it has automated tasks that are in progress.", release.getTitle());
                Preconditions.checkState(release.getStatus() != ReleaseStatus.COMPLETED, "You can not abort completed release.", release.getTitle());
                Changes changes = release.abortAsPartOfBulkOperation(abortComment);
                publishBeforeEvents(changes);
                applyChanges(changes, User.AUTHENTICATED_USER);
                releaseChangesPair.add(Tuple.of(release, changes));
            } catch (Exception exception) {
                logger.error(String.format("Unable to abort release with id: %s", releaseId), exception);
            }
        }
        final List<Release> abortedReleases = releaseChangesPair.stream().map(Tuple::getA).collect(Collectors.toList());
        if (!abortedReleases.isEmpty()) eventBus.publish(new ReleaseBulkAbortedEvent(abortedReleases));
        releaseChangesPair.forEach(pair -> {
            publishAfterEvents(pair.getB());
            failDependentGates(pair.getB(), pair.getA().getTitle());
        });
        return abortedReleases.stream()
                .map(BaseConfigurationItem::getId)
                .collect(Collectors.toList());
    }

    /**
     * Only a paused release can be resumed; any other status throws IllegalStateException with the
     * current status in the message.
     */
    @Timed
    public Release resume(String releaseId) {
        Release release = releaseRepository.findById(releaseId);
        Preconditions.checkState(release.isPaused(), "Only paused releases may be restarted. Release '%s' is %s.", release.getTitle(), release.getStatus());
        decorateWithMetadata(release);
        Changes changes = release.resume();
        processChangesAndPublishOperations(changes, User.AUTHENTICATED_USER);
        return release;
    }

    /**
     * Metadata, including blackout data, is decorated only when the system user starts the task.
     * For any other user the release reaches the domain call undecorated.
     */
    @Timed
    public void startPendingTask(String taskId, Release release, String comment, User user) {
        boolean shouldConsiderBlackoutPeriods = User.SYSTEM.equals(user);
        if (shouldConsiderBlackoutPeriods) {
            decorateWithMetadata(release);
        }

        Changes changes = release.startPendingTask(taskId);
        changes.addComment(release.getTask(taskId), comment);
        processChangesAndPublishOperations(changes, user);

    }

    /**
     * Each post action is visited with this service as the ExecutionServiceVisitor, so actions
     * such as startOnScheduledDate call back into this class.
     */
    @VisibleForTesting
    void executePostActions(Changes changes) {
        changes.getPostActions().forEach(action -> action.accept(this));
    }

    /**
     * Runs action interceptors over the operations before anything is persisted.
     */
    private void publishBeforeEvents(Changes changes) {
        XLReleaseOperations.runActionInterceptors(changes.getOperations(), eventBus);
    }

    /**
     * Publishes the operations as events; callers invoke this after the changes are applied.
     */
    private void publishAfterEvents(Changes changes) {
        XLReleaseOperations.publishEvents(changes.getOperations(), eventBus);
    }

    /**
     * When the caller is LOG_OUTPUT, the text is stored as script output, either a linked log
     * artifact or an attached file, instead of as a comment. Statuses that are done in advance are
     * handled by the task alone; other statuses go through the release, which can move the rest of
     * the plan forward.
     */
    @Timed
    public void markTaskAsDone(Release release, TaskStatus targetStatus, String taskId, String addedComment, Optional<String> logArtifactId, User user) {
        decorateWithMetadata(release);
        Task task = release.getTask(taskId);
        Changes changes = new Changes();
        if (User.LOG_OUTPUT.equals(user)) {
            attachScriptOutput(changes, task, addedComment, logArtifactId);
        } else {
            changes.addComment(task, addedComment);
        }

        if (targetStatus.isDoneInAdvance()) {
            changes.addAll(task.markAsDone(taskId, targetStatus));
        } else {
            changes.addAll(release.markTaskAsDone(taskId, targetStatus));
        }
        processChangesAndPublishOperations(changes, user);
    }

    @Timed
    public void markTaskAsDone(Release release, TaskStatus targetStatus, String taskId, String addedComment, User user) {
        markTaskAsDone(release, targetStatus, taskId, addedComment, Optional.empty(), user);
    }

    /**
     * The execution id guards against late reports. If the task no longer runs this script
     * execution, for example because it was aborted, the output is still attached but the task is
     * not failed.
     */
    @Timed
    public void scriptFailed(String taskId, String scriptFailMessage, String scriptExecutionId, Optional<String> logArtifactId) {
        Task task = taskRepository.findById(taskId, new ResolveOptionsBuilder().withEverything().build());
        if (task.isStillExecutingScript(scriptExecutionId)) {
            fail(task, FailureReasons.SCRIPT_TASK_FAILED.format(scriptFailMessage), logArtifactId, User.LOG_OUTPUT, task.getRelease(), false);
        } else {
            logger.debug("Will not fail task: '{}', it has been aborted.", task.getId());

            final Changes changes = new Changes();
            attachScriptOutput(changes, task, scriptFailMessage, logArtifactId);
            processChangesAndPublishOperations(changes, User.LOG_OUTPUT);
        }
    }

    @Timed
    public void fail(String taskId, String addedComment, User user, Release release) {
        fail(release.getTask(taskId), addedComment, Optional.empty(), user, release, false);
    }

    @Timed
    private void fail(String taskId, String addedComment, User user, Release release, boolean fromAbort) {
        fail(release.getTask(taskId), addedComment, Optional.empty(), user, release, fromAbort);
    }

    @Timed
    public void fail(Task task, String addedComment, User user, Release release) {
        fail(task, addedComment, Optional.empty(), user, release, false);
    }

    /**
     * For LOG_OUTPUT the failure is recorded with an empty comment and the message is kept as
     * script output instead. Dependent gates are failed only when the release aborts on failure
     * and has just become aborted. No dependent gates are completed on this path.
     */
    @Timed
    public void fail(Task task, String addedComment, Optional<String> logArtifactId, User user, Release release, boolean fromAbort) {
        Changes changes = new Changes();
        if (User.LOG_OUTPUT.equals(user)) {
            changes.addAll(release.failTask(task.getId(), "", fromAbort));
            attachScriptOutput(changes, task, addedComment, logArtifactId);
        } else {
            changes.addAll(release.failTask(task.getId(), addedComment, user, fromAbort));
        }
        publishBeforeEvents(changes);
        processChanges(changes, user);
        publishAfterEvents(changes);
        if (release.isAbortOnFailure() && release.isAborted()) {
            failDependentGates(changes, release.getTitle());
        }
    }

    /**
     * Retry task execution.
     */
    @Timed
    public void retry(Task task, String addedComment) {
        Release release = task.getRelease();
        decorateWithMetadata(release);
        Changes changes = release.retryTask(task.getId());
        changes.addComment(task, addedComment);
        processChangesAndPublishOperations(changes, User.AUTHENTICATED_USER);
    }

    /**
     * The input values are persisted first; starting then uses the release reached through the
     * updated task.
     */
    @Timed
    public Task startWithInput(String taskId, List<Variable> variables) {
        Task task = taskRepository.findById(taskId);

        Task updated = updateVariables(variables, task);

        Release release = updated.getRelease();
        decorateWithMetadata(release);
        processChangesAndPublishOperations(release.startWithInput(taskId), User.AUTHENTICATED_USER);
        return task;
    }

    /**
     * Only input variables already on the task whose key appears in the given list get a new
     * value. Extra given variables are ignored, and task variables with no match keep their value.
     * Example: task inputs {a, b} and given {b, c} update only b.
     */
    private Task updateVariables(List<Variable> variables, Task task) {
        Map<String, Variable> inputVariablesByKey = VariableHelper.indexByKey(variables);
        task.getInputVariables().stream().filter(variable -> inputVariablesByKey.containsKey(variable.getKey())).forEach(variable -> variable.setUntypedValue(inputVariablesByKey.get(variable.getKey()).getValue()));
        return taskRepository.update(task);
    }

    /**
     * The running script is asked to abort first. The failure reason depends on whether an abort
     * script is already in progress. fromAbort is passed as true.
     */
    @Timed
    public void abortTask(Task task, String addedComment) {
        scriptLifeCycle.tryAborting(task.getExecutionId());
        String comment = FailureReasons.SCRIPT_TASK_ABORTED.format(addedComment);
        if (task.isAbortScriptInProgress()) {
            comment = FailureReasons.ABORT_SCRIPT_TASK_ABORTED.format(addedComment);
        }
        fail(task.getId(), comment, User.AUTHENTICATED_USER, task.getRelease(), true);
    }

    /**
     * Applies the reopen changes directly, without task backup, post actions or dependent-gate
     * completion.
     */
    @Timed
    public void reopenTask(Task task, String addedComment) {
        Changes changes = task.reopen();
        changes.addComment(task, addedComment);
        publishBeforeEvents(changes);
        applyChanges(changes, User.AUTHENTICATED_USER);
        publishAfterEvents(changes);
    }

    /**
     * Only updated items that are PlanItems are considered. Each completable gate is marked
     * COMPLETED asynchronously by the system user with no comment, so it is handled outside this
     * call.
     */
    private void completeDependentGates(Changes changes) {
        Collection<String> completableGateIds = dependencyService.getCompletableGateIds(toPlanItems(changes.getUpdatedItems()));
        for (String gateId : completableGateIds) {
            releaseActorService.markTaskAsDoneAsync(TaskStatus.COMPLETED, gateId, null, User.SYSTEM);
        }
    }

    /**
     * Each failable gate is failed asynchronously by the system user, with a reason naming the
     * aborted release.
     */
    private void failDependentGates(Changes changes, String releaseTitle) {
        Collection<String> failableGateIds = dependencyService.getFailableGateIds(toPlanItems(changes.getUpdatedItems()));
        for (String gateId : failableGateIds) {
            releaseActorService.failTaskAsync(gateId, FailureReasons.GATE_TASK_DEPENDS_ON_AN_ABORTED_RELEASE.format(releaseTitle), User.SYSTEM);
        }
    }

    /**
     * With a log artifact id the task is linked to that log. Otherwise the text itself is attached
     * as UTF-8 plain text, in a file named script_output_ followed by the current local time to
     * the second, with a .log extension.
     */
    private void attachScriptOutput(Changes changes, Task task, String addedComment, Optional<String> logArtifactId) {
        if (logArtifactId.isPresent()) {
            changes.linkScriptOutputLog(task, logArtifactId.get());
        } else {
            changes.addAttachment(task, addedComment.getBytes(StandardCharsets.UTF_8),
                    new SimpleDateFormat("'script_output_'yyyyMMddHHmmss'.log'").format(new Date()), "text/plain");
        }
    }

    /**
     * Drops any updated configuration item that is not a PlanItem.
     */
    private Set<PlanItem> toPlanItems(Set<ConfigurationItem> updatedItems) {
        return updatedItems.stream().filter(it -> it instanceof PlanItem).map(c -> (PlanItem)c).collect(Collectors.toSet());
    }

    private void applyChanges(Changes changes, User user) {
        changeExecutionService.applyChanges(changes, user);
    }

    /**
     * Reloads the task by id and runs it through executeTask.
     */
    @Timed
    public void resumeTask(String taskId) {
        executeTask(taskRepository.findById(taskId));
    }

    /**
     * Throws IllegalArgumentException when no executor is registered for the task's exact class.
     * Script tasks inside a release have their variables frozen first.
     */
    @Timed
    @SuppressWarnings("unchecked")
    public void executeTask(Task task) {
        TaskExecutor<Task> taskExecutor = (TaskExecutor<Task>) taskExecutorsPerType.get(task.getClass());
        Preconditions.checkArgument(taskExecutor != null, "Cannot execute task because there is no executor defined for task type '%s'", task.getType().toString());
        Release release = task.getRelease();
        if (release != null && task instanceof BaseScriptTask) {
            freezeVariables((BaseScriptTask) task, release);
        }
        // When passwords are allowed in all fields, each password variable in the map returned by
        // getPasswordVariableValues is replaced in place by its decrypted value. The values are
        // then frozen into the script task's custom fields. The Changes gathered here are not
        // applied; only getVariablesUsed is read from them to build the scrubber together with the
        // plain password values.
        if (release != null && release.isAllowPasswordsInAllFields()) {
            Map<String, String> passwordVariables = release.getPasswordVariableValues();
            passwordVariables.forEach((key, value) -> {
                String decryptedValue = PasswordEncrypter.getInstance().ensureDecrypted(value);
                passwordVariables.put(key, decryptedValue);
            });
            Changes changes = new Changes();
            if (task instanceof BaseScriptTask) {
                ((BaseScriptTask) task).freezeVariablesInCustomFields(passwordVariables, passwordVariables, changes, true);
            }
            SensitiveValueScrubber scrubber = new SensitiveValueScrubber(changes.getVariablesUsed(), passwordVariables);
            taskExecutor.execute(task, scrubber);
        } else {
            // Without the password option the executor gets a disabled scrubber.
            taskExecutor.execute(task, SensitiveValueScrubber.disabled());
        }
    }

    /**
     * Writes the values of the text variables that the release sees (its own, its folders' and the global ones) into
     * the fields that the task's script reads, and stores them with the task.
     */
    @SuppressWarnings("unchecked")
    private void freezeVariables(BaseScriptTask task, Release release) {
        decorateWithMetadata(release);
        // Copied so the putAll calls below do not write into the release's own values.
        Map<String, String> variables = new HashMap<>(release.getAllStringVariableValues());
        ((Map<String, Map<String, String>>) release.get$metadata().get(ReleaseGlobalAndFolderVariablesDecorator.GLOBAL_AND_FOLDER_VARIABLES()))
                .values().forEach(variables::putAll);
        Changes changes = new Changes();
        // An empty password map and false are passed, so only text variables are written here.
        task.freezeVariablesInCustomFields(variables, new HashMap<>(), changes, false);
        // The frozen values are persisted as the system user.
        applyChanges(changes, User.SYSTEM);
    }

    /**
     * Runs the precondition with the "jython" script service. Passing reports the precondition as
     * validated, the skip outcome marks the task SKIPPED with the execution log, and failure fails
     * the script task.
     */
    @Timed
    public void executePrecondition(Task task) {
        scriptServices.get("jython").executePrecondition(task,
                startNowCallback(task),
                skipTaskCallback(task),
                failTaskCallback(task));
    }

    /**
     * The facet check has no skip outcome: both the second and third callbacks fail the task.
     */
    @Timed
    public void executeFacetCheck(Task task) {
        scriptServices.get("jython").executeFacetCheck(task,
                startNowCallback(task),
                failTaskCallback(task),
                failTaskCallback(task));
    }

    /**
     * Runs later from the script service; it only notifies the actor that the precondition passed.
     */
    private ScriptCallback startNowCallback(final Task task) {
        return new ScriptCallback() {
            @Override
            public void run() {
                releaseActorService.taskPreconditionValidated(task.getId());
            }
        };
    }

    /**
     * Marks the task SKIPPED as LOG_OUTPUT, so the execution log becomes script output rather than
     * a comment.
     */
    private ScriptCallback skipTaskCallback(final Task task) {
        return new ScriptCallback() {
            @Override
            public void run() {
                releaseActorService.markTaskAsDone(TaskStatus.SKIPPED, task.getId(), getExecutionLog(), User.LOG_OUTPUT);
            }
        };
    }

    /**
     * Option.apply turns a null attachment id into None, so failScriptTask then receives no log
     * artifact. The task's current execution id lets scriptFailed ignore stale reports.
     */
    private ScriptCallback failTaskCallback(final Task task) {
        return new ScriptCallback() {
            @Override
            public void run() {
                Option<String> logArtifactId = Option.apply(getAttachmentId());
                releaseActorService.failScriptTask(task.getId(), getExecutionLog(), task.getExecutionId(), logArtifactId);
            }
        };
    }


    @Timed
    public void executeFailureHandler(Task task) {
        scriptServices.get("jython").executeFailureHandler(task);
    }

    /**
     * Throws IllegalArgumentException for any task that is not a CustomScriptTask. The schedule is
     * reset before the task goes through the normal executeTask path.
     */
    @Timed
    public void executeAbortScript(Task task) {
        Preconditions.checkArgument(task instanceof CustomScriptTask, "Cannot execute abort script because task is not an instance of CustomScriptTask", task.getType().toString());
        ((CustomScriptTask) task).resetSchedule();
        executeTask(task);
    }

    /**
     * Visitor callback reached from executePostActions; the actor service starts the pending task
     * at its scheduled date.
     */
    @Override
    public void startOnScheduledDate(Task task) {
        releaseActorService.startPendingTaskOnScheduledDate(task.getId(), task.getScheduledStartDate());
    }

    /**
     * Continues a task whose precondition passed; changes are processed as LOG_OUTPUT.
     */
    @Timed
    public void taskPreconditionValidated(String taskId, Release release) {
        decorateWithMetadata(release);
        Changes changes = release.taskPreconditionValidated(taskId);
        processChangesAndPublishOperations(changes, User.LOG_OUTPUT);
    }

    /**
     * The order matters. Interceptors run before persistence, events are published only after the
     * changes are applied, and dependent gates are checked last against the updated items.
     */
    private void processChangesAndPublishOperations(Changes changes, User user) {
        publishBeforeEvents(changes);
        processChanges(changes, user);
        publishAfterEvents(changes);
        completeDependentGates(changes);
    }

    /**
     * Tasks are backed up before the changes are applied. Post actions run after persistence, so
     * visitor callbacks work on stored state.
     */
    private void processChanges(Changes changes, User user) {
        taskBackup.backupTasks(changes.getTasksToBackup());
        applyChanges(changes, user);
        executePostActions(changes);
    }

    /**
     * Adds blackout, global and folder variable, and server URL metadata. NO_CACHE makes each call
     * compute fresh values.
     */
    private void decorateWithMetadata(Release release) {
        decoratorService.decorate(release,
                Arrays.asList(BlackoutMetadata.BLACKOUT(), ReleaseGlobalAndFolderVariablesDecorator.GLOBAL_AND_FOLDER_VARIABLES(), ReleaseServerUrlDecorator.SERVER_URL()),
                DecoratorsCache.NO_CACHE());
    }
}

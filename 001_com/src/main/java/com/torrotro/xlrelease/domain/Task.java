package com.torrotro.xlrelease.domain;

import com.google.common.base.Preconditions;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xlrelease.domain.facet.Facet;
import com.torrotro.xlrelease.domain.recover.TaskRecoverOp;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.repository.Ids;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import static com.torrotro.xlrelease.domain.status.TaskStatus.ABORTED;
import static com.torrotro.xlrelease.domain.status.TaskStatus.ABORT_SCRIPT_IN_PROGRESS;
import static com.torrotro.xlrelease.domain.status.TaskStatus.COMPLETED;
import static com.torrotro.xlrelease.domain.status.TaskStatus.COMPLETED_IN_ADVANCE;
import static com.torrotro.xlrelease.domain.status.TaskStatus.FACET_CHECK_IN_PROGRESS;
import static com.torrotro.xlrelease.domain.status.TaskStatus.FAILED;
import static com.torrotro.xlrelease.domain.status.TaskStatus.FAILURE_HANDLER_IN_PROGRESS;
import static com.torrotro.xlrelease.domain.status.TaskStatus.IN_PROGRESS;
import static com.torrotro.xlrelease.domain.status.TaskStatus.PENDING;
import static com.torrotro.xlrelease.domain.status.TaskStatus.PLANNED;
import static com.torrotro.xlrelease.domain.status.TaskStatus.PRECONDITION_IN_PROGRESS;
import static com.torrotro.xlrelease.domain.status.TaskStatus.SKIPPED;
import static com.torrotro.xlrelease.domain.status.TaskStatus.SKIPPED_IN_ADVANCE;
import static com.torrotro.xlrelease.domain.status.TaskStatus.WAITING_FOR_INPUT;

/**
 * A task of a phase or task group. This class is the manual task: it stays in progress until a
 * person completes, skips or fails it; automated subclasses are run by the server.
 * <p>
 * Starting a task goes through these steps: it waits (PENDING) for its scheduled start date when
 * asked to, waits for input while required variables it uses have no value, has its precondition
 * evaluated and its facets checked, and then runs (IN_PROGRESS).
 */
@Metadata(description = "A task that a person carries out and completes.", label = "Manual")
public class Task extends PlanItem {
    static final long DUE_SOON_MILLIS = TimeUnit.HOURS.toMillis(1);

    @Property(asContainment = true, required = false)
    protected PlanItem container;
    @Property(required = false)
    protected TaskStatus status = PLANNED;
    @Property(required = false)
    protected String team;
    @Property(required = false)
    protected Set<String> watchers = new LinkedHashSet<>();
    @Property(asContainment = true, required = false)
    protected List<Comment> comments = new ArrayList<>();
    @Property(required = false)
    protected List<Attachment> attachments = new ArrayList<>();
    @Property(asContainment = true, required = false)
    protected List<Facet> facets = new ArrayList<>();
    @Property(required = false)
    protected Map<String, String> variableMapping = new HashMap<>();
    @Property(required = false, size = Property.Size.LARGE, description = "Script that decides whether the task runs or is skipped")
    protected String precondition;
    @Property(required = false, size = Property.Size.LARGE, description = "Script run when the task fails")
    protected String failureHandler;
    @Property(required = false)
    protected boolean taskFailureHandlerEnabled;
    @Property(required = false)
    protected TaskRecoverOp taskRecoverOp;
    @Property(required = false)
    protected boolean waitForScheduledStartDate = true;
    @Property(required = false)
    protected boolean delayDuringBlackout;
    @Property(required = false)
    protected boolean checkAttributes;
    @Property(required = false)
    protected boolean locked;
    @Property(required = false, hidden = true)
    protected boolean automated;
    @Property(required = false, hidden = true)
    protected String executionId;
    @Property(required = false, hidden = true)
    protected int failuresCount;
    @Property(required = false, hidden = true)
    protected boolean dueSoonNotified;
    @Property(required = false, hidden = true)
    protected int maxCommentSize = 32768;

    /**
     * A new task of the named type; a type of custom script gives a custom script task that runs
     * a script of that type.
     */
    public static Task fromType(String typeName) {
        Type type = Type.valueOf(typeName);
        if (type.getDescriptor().isAssignableTo(PythonScript.class)) {
            CustomScriptTask task = new CustomScriptTask();
            PythonScript pythonScript = type.getDescriptor().newInstance(null);
            task.setPythonScript(pythonScript);
            pythonScript.setCustomScriptTask(task);
            return task;
        }
        return type.getDescriptor().newInstance(null);
    }

    public TaskContainer getContainer() {
        return (TaskContainer) container;
    }

    public void setContainer(TaskContainer container) {
        this.container = (PlanItem) container;
    }

    public Phase getPhase() {
        TaskContainer parent = getContainer();
        return parent instanceof Task ? ((Task) parent).getPhase() : (Phase) parent;
    }

    public Release getRelease() {
        return container == null ? null : getContainer().getRelease();
    }

    /** This task and, for a group, all the tasks inside it. */
    public List<Task> getAllTasks() {
        return Collections.singletonList(this);
    }

    public boolean isTaskGroup() {
        return this instanceof TaskGroup;
    }

    public boolean isGate() {
        return this instanceof GateTask;
    }

    public Type getTaskType() {
        return getType();
    }

    public String getName() {
        return getId() == null ? null : Ids.getName(getId());
    }

    public TaskStatus getStatus() {
        return status;
    }

    public void setStatus(TaskStatus status) {
        this.status = status;
    }

    public String getTeam() {
        return team;
    }

    public void setTeam(String team) {
        this.team = team;
    }

    public boolean hasTeam() {
        return team != null && !team.isEmpty();
    }

    public Set<String> getWatchers() {
        return watchers;
    }

    public List<Comment> getComments() {
        return comments;
    }

    /** Puts the new version of a comment in the place of the old one. */
    public void updateComment(Comment original, Comment updated) {
        int index = comments.indexOf(original);
        if (index >= 0) {
            comments.set(index, updated);
        }
    }

    public int getMaxCommentSize() {
        return maxCommentSize;
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }

    public List<Facet> getFacets() {
        return facets;
    }

    public Map<String, String> getVariableMapping() {
        return variableMapping;
    }

    public String getPrecondition() {
        return precondition;
    }

    public void setPrecondition(String precondition) {
        this.precondition = precondition;
    }

    public String getFailureHandler() {
        return failureHandler;
    }

    public void setFailureHandler(String failureHandler) {
        this.failureHandler = failureHandler;
    }

    public boolean isTaskFailureHandlerEnabled() {
        return taskFailureHandlerEnabled;
    }

    public void setTaskFailureHandlerEnabled(boolean taskFailureHandlerEnabled) {
        this.taskFailureHandlerEnabled = taskFailureHandlerEnabled;
    }

    /** The failure handler takes over failures when it is enabled and knows what to do. */
    public boolean isFailureHandlerEnabled() {
        return taskFailureHandlerEnabled && taskRecoverOp != null;
    }

    public TaskRecoverOp getTaskRecoverOp() {
        return taskRecoverOp;
    }

    public void setTaskRecoverOp(TaskRecoverOp taskRecoverOp) {
        this.taskRecoverOp = taskRecoverOp;
    }

    public boolean isWaitForScheduledStartDate() {
        return waitForScheduledStartDate;
    }

    public void setWaitForScheduledStartDate(boolean waitForScheduledStartDate) {
        this.waitForScheduledStartDate = waitForScheduledStartDate;
    }

    public boolean isDelayDuringBlackout() {
        return delayDuringBlackout;
    }

    public void setDelayDuringBlackout(boolean delayDuringBlackout) {
        this.delayDuringBlackout = delayDuringBlackout;
    }

    public boolean isCheckAttributes() {
        return checkAttributes;
    }

    public void setCheckAttributes(boolean checkAttributes) {
        this.checkAttributes = checkAttributes;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isAutomated() {
        return automated;
    }

    public String getExecutionId() {
        return executionId;
    }

    public int getFailuresCount() {
        return failuresCount;
    }

    public boolean isDueSoonNotified() {
        return dueSoonNotified;
    }

    public void setDueSoonNotified(boolean dueSoonNotified) {
        this.dueSoonNotified = dueSoonNotified;
    }

    public boolean isPlanned() {
        return status == PLANNED;
    }

    public boolean isPending() {
        return status == PENDING;
    }

    public boolean isInProgress() {
        return status == IN_PROGRESS;
    }

    public boolean isFailed() {
        return status == FAILED;
    }

    public boolean isActive() {
        return status.isActive();
    }

    public boolean isPreconditionInProgress() {
        return status == PRECONDITION_IN_PROGRESS;
    }

    public boolean isFacetInProgress() {
        return status == FACET_CHECK_IN_PROGRESS;
    }

    public boolean isFailureHandlerInProgress() {
        return status == FAILURE_HANDLER_IN_PROGRESS;
    }

    public boolean isAbortScriptInProgress() {
        return status == ABORT_SCRIPT_IN_PROGRESS;
    }

    public boolean isDoneInAdvance() {
        return status.isDoneInAdvance();
    }

    @Override
    public boolean isDone() {
        return status == COMPLETED || status == SKIPPED;
    }

    @Override
    public boolean isAborted() {
        return status == ABORTED;
    }

    public boolean hasBeenStarted() {
        return status.hasBeenStarted();
    }

    @Override
    public boolean isUpdatable() {
        return !status.isDone() && status != ABORTED;
    }

    public boolean isMovable() {
        return isPlanned() || isDoneInAdvance();
    }

    public boolean isDueSoon() {
        return dueDate != null && !isDone() && !isAborted() && !isOverdue()
                && dueDate.getTime() - System.currentTimeMillis() < DUE_SOON_MILLIS;
    }

    public boolean hasBeenDelayed() {
        return isOverdue();
    }

    /** True while the given script execution is still the one the task waits for. */
    public boolean isStillExecutingScript(String scriptExecutionId) {
        return scriptExecutionId != null && scriptExecutionId.equals(executionId)
                && (isInProgress() || isPreconditionInProgress() || isFacetInProgress() || isFailureHandlerInProgress() || isAbortScriptInProgress());
    }

    public boolean ownerHasBeenReassigned(Task original) {
        return !Objects.equals(owner, original.owner);
    }

    public boolean teamHasBeenReassigned(Task original) {
        return !Objects.equals(team, original.team);
    }

    public boolean delayDuringBlackoutHasChanged(Task original) {
        return delayDuringBlackout != original.delayDuringBlackout;
    }

    public boolean failureHandlerHasChanged(Task original) {
        return !Objects.equals(failureHandler, original.failureHandler) || taskFailureHandlerEnabled != original.taskFailureHandlerEnabled
                || taskRecoverOp != original.taskRecoverOp;
    }

    public boolean preconditionHasChanged(Task original) {
        return !Objects.equals(precondition, original.precondition);
    }

    /** The keys of the variables the task uses in its fields. */
    protected Set<String> usedVariableKeys() {
        return variableKeysIn(this);
    }

    /** The variables of the release that the task uses. */
    public List<Variable> getReferencedVariables() {
        Set<String> keys = usedVariableKeys();
        Release release = getRelease();
        if (release == null) {
            return new ArrayList<>();
        }
        return release.getVariables().stream().filter(variable -> keys.contains(variable.getKey())).collect(Collectors.toList());
    }

    /** The variables the task uses that still need a value before it can run; those it writes into are no input. */
    public List<Variable> getInputVariables() {
        Set<String> outputs = outputVariableKeys();
        return getReferencedVariables().stream().filter(variable -> !outputs.contains(variable.getKey()) && variable.getRequiresValue() && variable.isValueEmpty())
                .collect(Collectors.toList());
    }

    /** The keys of the variables the task writes its results into. */
    protected Set<String> outputVariableKeys() {
        return new HashSet<>();
    }

    /** Its turn has come: the task waits for its scheduled start date if asked to, else starts. */
    Changes start() {
        if (waitForScheduledStartDate && scheduledStartDate != null && scheduledStartDate.after(new Date())) {
            Changes changes = changeStatus(PENDING);
            changes.addPostAction(visitor -> visitor.startOnScheduledDate(this));
            return changes;
        }
        return startNow();
    }

    /** Starts unless variables it uses still need a value. */
    Changes startNow() {
        if (!getInputVariables().isEmpty()) {
            return changeStatus(WAITING_FOR_INPUT);
        }
        return startWithInput();
    }

    /** Evaluates the precondition first when there is one. */
    Changes startWithInput() {
        if (precondition != null && !precondition.trim().isEmpty()) {
            Changes changes = runScript(PRECONDITION_IN_PROGRESS);
            changes.addPostAction(visitor -> visitor.executePrecondition(this));
            return changes;
        }
        return preconditionValidated();
    }

    /** Checks the facets that have a check script, if any. */
    Changes preconditionValidated() {
        if (facets.stream().anyMatch(facet -> facet.hasProperty("scriptLocation"))) {
            Changes changes = runScript(FACET_CHECK_IN_PROGRESS);
            changes.addPostAction(visitor -> visitor.executeFacetCheck(this));
            return changes;
        }
        return execute();
    }

    /** The task runs; the server executes the task types it has an executor for. */
    Changes execute() {
        Changes changes = runScript(IN_PROGRESS);
        if (isExecutedByServer()) {
            changes.addPostAction(visitor -> visitor.executeTask(this));
        }
        return changes;
    }

    protected boolean isExecutedByServer() {
        return automated;
    }

    Changes runScript(TaskStatus newStatus) {
        executionId = UUID.randomUUID().toString();
        markStarted();
        return changeStatus(newStatus);
    }

    Changes changeStatus(TaskStatus newStatus) {
        status = newStatus;
        Changes changes = new Changes();
        changes.update(this);
        return changes;
    }

    /**
     * Completes or skips the task. A planned task is done in advance and waits for its turn;
     * otherwise it ends now and its container moves on (see Release.markTaskAsDone). The id is
     * that of this task.
     */
    public Changes markAsDone(String taskId, TaskStatus targetStatus) {
        if (targetStatus.isDoneInAdvance()) {
            Preconditions.checkState(isPlanned(), "Task '%s' is %s and can't be done in advance", title, status);
            return changeStatus(targetStatus);
        }
        Preconditions.checkState(isActive(), "Task '%s' is %s and can't be marked as %s", title, status, targetStatus);
        markEnded();
        return changeStatus(targetStatus);
    }

    /** A task done in advance counts as completed or skipped once its turn has come. */
    Changes settleDoneInAdvance() {
        if (status == COMPLETED_IN_ADVANCE) {
            return changeStatus(COMPLETED);
        } else if (status == SKIPPED_IN_ADVANCE) {
            return changeStatus(SKIPPED);
        }
        return new Changes();
    }

    Changes fail() {
        Preconditions.checkState(isActive(), "Task '%s' is %s and can't fail", title, status);
        failuresCount++;
        return changeStatus(FAILED);
    }

    /** Runs a failed task again, without its precondition. */
    Changes retry() {
        Preconditions.checkState(isFailed() || isFailureHandlerInProgress(), "Task '%s' is %s and can't be retried", title, status);
        return execute();
    }

    /** Ends an active task when its release is aborted. */
    void abort(Changes changes) {
        if (isActive()) {
            markEnded();
            changes.addAll(changeStatus(ABORTED));
        }
    }

    /** Takes back a completion or skip in advance. */
    public Changes reopen() {
        Preconditions.checkState(isDoneInAdvance(), "Task '%s' is %s and can't be reopened", title, status);
        return changeStatus(PLANNED);
    }

    public void resetToPlanned() {
        status = PLANNED;
        executionId = null;
        clearDates();
    }
}

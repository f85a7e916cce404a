/*
 * Holds a release or template: its phases, teams, variables, attachments and trigger settings, and
 * drives its execution. start runs the phases in order through startNextPhase, which each
 * completing phase calls again. Task events (markTaskAsDone, failTask, retryTask, resume,
 * restartPhases) change task and phase statuses and then call refreshFlowStatus, which carries
 * FAILING or FAILED up to the release. Each transition changes the objects directly and also
 * records them in a Changes object for the caller. Variables are found by scanning ${key} text in
 * the release, its phases and its tasks, and a static function shared by all releases supplies the
 * global and folder keys.
 */
package com.torrotro.xlrelease.domain;

import com.google.common.base.Preconditions;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xlrelease.domain.events.ReleaseExecutedEvent;
import com.torrotro.xlrelease.domain.status.FlagStatus;
import com.torrotro.xlrelease.domain.status.PhaseStatus;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.domain.variables.PasswordStringVariable;
import com.torrotro.xlrelease.domain.variables.StringVariable;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.user.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import static com.torrotro.xlrelease.domain.status.ReleaseStatus.ABORTED;
import static com.torrotro.xlrelease.domain.status.ReleaseStatus.COMPLETED;
import static com.torrotro.xlrelease.domain.status.ReleaseStatus.IN_PROGRESS;
import static com.torrotro.xlrelease.domain.status.ReleaseStatus.PAUSED;
import static com.torrotro.xlrelease.domain.status.ReleaseStatus.PLANNED;
import static com.torrotro.xlrelease.domain.status.ReleaseStatus.TEMPLATE;

/**
 * A release, or with the TEMPLATE status a template to create releases from. It runs its phases
 * one after the other; every transition returns the Changes that the execution service applies.
 */
@Metadata(description = "A release: phases of tasks that run one after the other.")
public class Release extends PlanItem implements CiWithInternalMetadata {
    /**
     * getAdminTeam returns the team with exactly this name.
     */
    public static final String ADMIN_TEAM_NAME = "Release Admin";
    /** The ${key}s of the global variables and of those of the release's folders; set by the service that reads them. */
    private static Function<Release, Set<String>> globalAndFolderVariableKeys = release -> Collections.emptySet();

    /**
     * Starts as PLANNED; a template carries TEMPLATE instead, which start() refuses.
     */
    @Property(required = false)
    private ReleaseStatus status = PLANNED;
    @Property(asContainment = true, required = false)
    private List<Phase> phases = new ArrayList<>();
    @Property(asContainment = true, required = false)
    private List<Team> teams = new ArrayList<>();
    @Property(asContainment = true, required = false)
    private List<Variable> variables = new ArrayList<>();
    @Property(asContainment = true, required = false)
    private List<Attachment> attachments = new ArrayList<>();
    @Property(asContainment = true, required = false)
    private List<ReleaseExtension> extensions = new ArrayList<>();
    @Property(required = false)
    private boolean abortOnFailure;
    @Property(required = false)
    private boolean allowPasswordsInAllFields;
    @Property(required = false)
    private boolean allowConcurrentReleasesFromTrigger = true;
    @Property(required = false)
    private boolean autoStart;
    @Property(required = false)
    private boolean calendarPublished;
    @Property(required = false, hidden = true)
    private String calendarLinkToken;
    @Property(required = false, hidden = true)
    private boolean createdFromTrigger;
    @Property(required = false, hidden = true)
    private boolean tutorial;
    @Property(required = false, hidden = true)
    private boolean archived;
    @Property(required = false)
    private String abortComment;
    @Property(required = false)
    private String originTemplateId;
    @Property(required = false)
    private String rootReleaseId;
    @Property(required = false)
    private String startedFromTaskId;
    @Property(required = false)
    private String scriptUsername;
    @Property(required = false, password = true)
    private String scriptUserPassword;
    @Property(required = false, hidden = true)
    private FlagStatus realFlagStatus = FlagStatus.OK;
    @Property(required = false, description = "How many releases started from this one may run at the same time")
    private int maxConcurrentReleases = 100;
    /**
     * Counts the releases started by triggers that are still running; canTriggerReleases reads it,
     * and the decrement never takes it below zero.
     */
    @Property(required = false, hidden = true)
    private int runningTriggeredReleasesCount;
    @Property(required = false)
    private BaseConfiguration riskProfile;

    /** The key of the release in the database, set by the repository. */
    private Integer ciUid;
    private final Map<String, Object> metadata = new HashMap<>();

    public List<Phase> getPhases() {
        return phases;
    }

    public Phase getPhase(int index) {
        return phases.get(index);
    }

    /**
     * Throws IllegalArgumentException when no phase has the id; getTask behaves the same way for
     * tasks.
     */
    public Phase getPhase(String phaseId) {
        return phases.stream().filter(phase -> phaseId.equals(phase.getId())).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Release " + getId() + " has no phase " + phaseId));
    }

    public List<PlanItem> getChildren() {
        // Returns a copy, so adding to it or removing from it leaves the phases untouched.
        return new ArrayList<>(phases);
    }

    public void addPhase(Phase phase, int position) {
        // Also sets the phase's back reference, which Phase.complete needs in order to reach
        // startNextPhase. The position must lie between 0 and the size, or List.add throws.
        phases.add(position, phase);
        phase.setRelease(this);
    }

    /** Puts the phase right after the phase with the given id. */
    public void addBelow(String phaseId, Phase phase) {
        // With phases [P1, P2, P3], adding below P2 inserts at index 2, giving [P1, P2, new, P3].
        addPhase(phase, phases.indexOf(getPhase(phaseId)) + 1);
    }

    public void deletePhase(Phase phase) {
        // Matches by id, so a different object with the same id removes the stored phase.
        phases.removeIf(p -> Objects.equals(p.getId(), phase.getId()));
    }

    /** Moves a planned phase among the planned phases. */
    public Phase movePhase(Integer originIndex, Integer targetIndex) {
        Phase phase = phases.get(originIndex);
        // Both the moved phase and the phase now at the target index must be planned. With P1
        // completed and P2, P3 planned, moving index 2 to 1 gives [P1, P3, P2], while moving to
        // index 0 fails.
        Preconditions.checkArgument(phase.isPlanned(), "Only planned phases can be moved; '%s' is %s", phase.getTitle(), phase.getStatus());
        Preconditions.checkArgument(phases.get(targetIndex).isPlanned(), "A phase can't be moved before an active or finished phase");
        // Removing first shifts the later indexes down, and inserting at targetIndex then puts the
        // phase at that index of the final list: moving 1 to 2 in [P1, P2, P3] gives [P1, P3, P2].
        phases.remove(phase);
        phases.add(targetIndex, phase);
        return phase;
    }

    public List<Phase> getPhasesByTitle(String phaseTitle) {
        return phases.stream().filter(phase -> Objects.equals(phaseTitle, phase.getTitle())).collect(Collectors.toList());
    }

    public List<Phase> getPhasesContainingInTitle(String text) {
        // The match ignores case. Null text becomes "" and so matches every phase that has a
        // title, while untitled phases never match.
        String lowerCase = text == null ? "" : text.toLowerCase();
        return phases.stream().filter(phase -> phase.getTitle() != null && phase.getTitle().toLowerCase().contains(lowerCase))
                .collect(Collectors.toList());
    }

    /** All tasks of all phases, those inside groups included. */
    public List<Task> getAllTasks() {
        List<Task> all = new ArrayList<>();
        phases.forEach(phase -> all.addAll(phase.getAllTasks()));
        return all;
    }

    public Task getTask(String taskId) {
        // The given id goes through Ids.normalizeId before it is compared with the stored ids; the
        // search covers tasks inside groups too.
        String id = Ids.normalizeId(taskId);
        return getAllTasks().stream().filter(task -> id.equals(task.getId())).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Release " + getId() + " has no task " + taskId));
    }

    /** Tasks with the given title, in phases with the given title unless that is null. */
    public List<Task> getTasksByTitle(String phaseTitle, String taskTitle) {
        return phases.stream().filter(phase -> phaseTitle == null || phaseTitle.equals(phase.getTitle()))
                .flatMap(phase -> phase.getAllTasks().stream()).filter(task -> Objects.equals(taskTitle, task.getTitle()))
                .collect(Collectors.toList());
    }

    /** The tasks (not groups) that are running, waiting or failed. */
    public List<Task> getActiveTasks() {
        // Groups are left out; only the tasks inside them count.
        return getAllTasks().stream().filter(task -> task.isActive() && !task.isTaskGroup()).collect(Collectors.toList());
    }

    public boolean hasNoAutomatedTaskRunning() {
        // True when no automated task is in progress or running its abort script; tasks in any
        // other state don't count.
        return getAllTasks().stream().noneMatch(task -> task.isAutomated() && (task.isInProgress() || task.isAbortScriptInProgress()));
    }

    public Phase getCurrentPhase() {
        // Phases run in order, so the first active phase is the current one; gives null when no
        // phase is active.
        return phases.stream().filter(Phase::isActive).findFirst().orElse(null);
    }

    public boolean hasCurrentPhase() {
        return getCurrentPhase() != null;
    }

    public void deleteTask(Task task) {
        // Removes the task from its own container, which for a grouped task is the group rather
        // than the phase.
        task.getContainer().getTasks().remove(task);
    }

    /** Shifts the dates of the phases and tasks, for example to follow a new start date. */
    public void moveChildren(int offsetSeconds) {
        // The release's own dates stay as they are; only its phases and all its tasks move by the
        // offset.
        phases.forEach(phase -> phase.moveDates(offsetSeconds));
        getAllTasks().forEach(task -> task.moveDates(offsetSeconds));
    }

    public void clearComments() {
        getAllTasks().forEach(task -> task.getComments().clear());
    }

    public String findFolderId() {
        return Ids.findFolderId(getId());
    }

    public ReleaseStatus getStatus() {
        return status;
    }

    public void setStatus(ReleaseStatus status) {
        this.status = status;
    }

    public boolean isTemplate() {
        return status == TEMPLATE;
    }

    public boolean isActive() {
        return status.isActive();
    }

    public boolean isPaused() {
        return status == PAUSED;
    }

    public boolean isAborted() {
        return status == ABORTED;
    }

    @Override
    public boolean isDone() {
        return status == COMPLETED;
    }

    public boolean isDefunct() {
        return status.isDefunct();
    }

    public boolean hasBeenStarted() {
        return status.hasBeenStarted();
    }

    @Override
    public boolean isUpdatable() {
        return !status.isDefunct();
    }

    public Changes start() {
        // Only a PLANNED release starts; any other status throws IllegalStateException naming the
        // title and the status. A release with no phases completes within this call, because
        // startNextPhase finds no planned phase.
        Preconditions.checkState(status == PLANNED, "Release '%s' can't be started because it is %s", title, status);
        status = IN_PROGRESS;
        markStarted();
        Changes changes = new Changes();
        changes.update(this);
        changes.addAll(startNextPhase());
        return changes;
    }

    public Changes start(boolean releaseStartedImmediatelyAfterBeingCreated) {
        return start();
    }

    public Changes startAsPartOfBulkOperation() {
        return start();
    }

    /** Starts the first planned phase, or completes the release when none is left. */
    Changes startNextPhase() {
        // Picks the first planned phase in list order: [completed P1, planned P2, planned P3]
        // starts P2.
        for (Phase phase : phases) {
            if (phase.isPlanned()) {
                return phase.start();
            }
        }
        // No planned phase is left, so the release completes and queues a ReleaseExecutedEvent, as
        // abort also does.
        Changes changes = new Changes();
        status = COMPLETED;
        markEnded();
        changes.update(this);
        changes.addOperation(new ReleaseExecutedEvent(this));
        return changes;
    }

    /** Completes or skips an active task and moves the release on. */
    public Changes markTaskAsDone(String taskId, TaskStatus targetStatus) {
        Task task = getTask(taskId);
        // The task is marked first, then its container starts whatever follows it, and the flow
        // status is refreshed last from the resulting statuses.
        Changes changes = task.markAsDone(task.getId(), targetStatus);
        changes.addAll(task.getContainer().startNextTask());
        refreshFlowStatus(changes);
        return changes;
    }

    public Changes failTask(String taskId, String comment, boolean fromAbort) {
        return failTask(taskId, comment, null, fromAbort);
    }

    /**
     * Fails a task: its failure handler or abort script runs first when it has one; then the task
     * fails, and so do its groups, phase and release until it is retried or skipped. A release
     * that aborts on failure is aborted.
     */
    public Changes failTask(String taskId, String comment, User user, boolean fromAbort) {
        Task task = getTask(taskId);
        Changes changes = new Changes();
        changes.addComment(task, comment, user);
        // When a failure handler is enabled, runScript is called with FAILURE_HANDLER_IN_PROGRESS
        // and the handler is queued as a post action instead of failing the task at once. A
        // further failure while the handler or an abort script is running skips this branch and
        // fails the task.
        if (!fromAbort && task.isFailureHandlerEnabled() && !task.isFailureHandlerInProgress() && !task.isAbortScriptInProgress()) {
            changes.addAll(task.runScript(TaskStatus.FAILURE_HANDLER_IN_PROGRESS));
            changes.addPostAction(visitor -> visitor.executeFailureHandler(task));
            return changes;
        }
        // Runs the abort script first only when the call comes from an abort (fromAbort) on a
        // custom script task that has one. A further call while that script runs falls through and
        // fails the task.
        if (fromAbort && task instanceof CustomScriptTask && ((CustomScriptTask) task).hasAbortScript() && !task.isAbortScriptInProgress()) {
            changes.addAll(task.runScript(TaskStatus.ABORT_SCRIPT_IN_PROGRESS));
            changes.addPostAction(visitor -> visitor.executeAbortScript(task));
            return changes;
        }
        // The task is failed before the refresh so that FAILING or FAILED reaches the phase and
        // the release; with abortOnFailure, the failure comment becomes the abort comment.
        changes.addAll(task.fail());
        refreshFlowStatus(changes);
        if (abortOnFailure) {
            changes.addAll(abort(comment));
        }
        return changes;
    }

    public Changes retryTask(String taskId) {
        // Refreshed afterwards so that phase and release can return from FAILED to IN_PROGRESS
        // once no failed task is left.
        Changes changes = getTask(taskId).retry();
        refreshFlowStatus(changes);
        return changes;
    }

    public Changes startPendingTask(String taskId) {
        Task task = getTask(taskId);
        // Throws IllegalStateException unless the task is pending, so a task that has already
        // started is not started again.
        Preconditions.checkState(task.isPending(), "Task '%s' is %s, not pending", task.getTitle(), task.getStatus());
        return task.startNow();
    }

    public Changes startWithInput(String taskId) {
        Task task = getTask(taskId);
        Preconditions.checkState(task.getStatus() == TaskStatus.WAITING_FOR_INPUT, "Task '%s' is %s, not waiting for input", task.getTitle(), task.getStatus());
        return task.startWithInput();
    }

    /** The precondition (or the facet check that follows it) has let the task go on. */
    public Changes taskPreconditionValidated(String taskId) {
        Task task = getTask(taskId);
        // The precondition state is checked first; a task in neither state gets an empty Changes,
        // so a late call changes nothing.
        if (task.isPreconditionInProgress()) {
            return task.preconditionValidated();
        } else if (task.isFacetInProgress()) {
            return task.execute();
        }
        return new Changes();
    }

    /** Ends the release: what is active is aborted, what is planned stays as it is. */
    public Changes abort(String abortComment) {
        Changes changes = new Changes();
        // Each phase aborts all of its tasks, but only an active phase becomes ABORTED, so planned
        // phases keep PLANNED. The release itself is set to ABORTED whatever its status was.
        phases.forEach(phase -> phase.abort(changes));
        this.abortComment = abortComment;
        status = ABORTED;
        markEnded();
        changes.update(this);
        changes.addOperation(new ReleaseExecutedEvent(this));
        return changes;
    }

    public Changes abortAsPartOfBulkOperation(String abortComment) {
        return abort(abortComment);
    }

    /** A paused release goes on with its current phase, or the next one. */
    public Changes resume() {
        // If P2 is in progress, the release continues with P2's next task; with no active phase,
        // startNextPhase starts the first planned phase or completes the release.
        Preconditions.checkState(isPaused(), "Release '%s' is %s, not paused", title, status);
        status = IN_PROGRESS;
        Changes changes = new Changes();
        changes.update(this);
        Phase current = getCurrentPhase();
        changes.addAll(current != null ? current.startNextTask() : startNextPhase());
        refreshFlowStatus(changes);
        return changes;
    }

    /**
     * Goes back to a task of a phase: that task and those after it, in that phase and the later
     * ones, are planned again. The release goes on from there, or else waits, paused, until it is
     * resumed.
     */
    public Changes restartPhases(String phaseId, String taskId, boolean resumeRelease) {
        Preconditions.checkState(isActive(), "Release '%s' is %s; only an active release can restart phases", title, status);
        Phase from = getPhase(phaseId);
        List<Task> fromTasks = from.getTasks();
        // getTask searches all tasks, but indexOf looks only at the phase's top-level tasks, so a
        // task inside a group or in another phase gives -1 and fails the check below.
        int fromIndex = fromTasks.indexOf(getTask(taskId));
        Preconditions.checkArgument(fromIndex >= 0, "Task %s is not a task of phase %s", taskId, phaseId);
        Changes changes = new Changes();
        // Phases before the chosen one are not touched. Take [P1 completed, P2 in progress with
        // T1, T2, T3, P3]: restarting from T2 resets T2, T3 and all of P3, and P2 stays
        // IN_PROGRESS with T1 kept; restarting from T1 resets P2 as a whole.
        for (int i = phases.indexOf(from); i < phases.size(); i++) {
            Phase phase = phases.get(i);
            List<Task> tasks = phase == from ? fromTasks.subList(fromIndex, fromTasks.size()) : phase.getTasks();
            // Each task's getAllTasks includes the tasks inside groups, so grouped tasks are reset
            // as well.
            tasks.forEach(task -> task.getAllTasks().forEach(restarted -> {
                restarted.resetToPlanned();
                changes.update(restarted);
            }));
            if (phase != from || fromIndex == 0) {
                phase.resetToPlanned();
            } else {
                phase.setStatus(PhaseStatus.IN_PROGRESS);
            }
            changes.update(phase);
        }
        // PAUSED is set first so that resume(), which requires it, can run; without resumeRelease
        // the release waits here, paused.
        status = PAUSED;
        changes.update(this);
        if (resumeRelease) {
            // resume finds P2 still IN_PROGRESS and starts its next task; if P2 was reset, no
            // phase is active, and startNextPhase starts P2 afresh.
            changes.addAll(resume());
        }
        return changes;
    }

    /** Follows failures up from the tasks: FAILING or FAILED while a task has failed, else IN_PROGRESS. */
    void refreshFlowStatus(Changes changes) {
        // The phases are refreshed first; the release then copies its current phase's status by
        // name, so FAILING becomes ReleaseStatus.FAILING.
        phases.forEach(phase -> phase.refreshFlowStatus(changes));
        Phase current = getCurrentPhase();
        // Only IN_PROGRESS, FAILING and FAILED are rewritten, so a PAUSED or ABORTED release keeps
        // its status.
        if (current != null && status.isOneOf(IN_PROGRESS, ReleaseStatus.FAILING, ReleaseStatus.FAILED)) {
            ReleaseStatus flowStatus = ReleaseStatus.valueOf(current.getStatus().name());
            if (flowStatus != status) {
                status = flowStatus;
                changes.update(this);
            }
        }
    }

    public void checkDatesValidityForRelease() {
        checkDatesValidity();
    }

    public void checkDatesValidityForTemplate() {
        checkDatesValidity();
    }

    /** A release keeps its scheduled start date once it has started. */
    public void updateDatesForRelease(Date scheduledStartDate, Date dueDate, Integer plannedDuration) {
        // Once the release has started, the stored scheduled start date is kept, while the due
        // date and duration still change; checkDatesValidity then runs against the kept start
        // date.
        updateDates(hasBeenStarted() ? this.scheduledStartDate : scheduledStartDate, dueDate, plannedDuration);
    }

    public void updateDatesForTemplate(Date scheduledStartDate, Date dueDate, Integer plannedDuration) {
        updateDates(scheduledStartDate, dueDate, plannedDuration);
    }

    public boolean hasValidStartDates() {
        // Each phase's scheduled start must not come before the release's; a missing date on
        // either side passes.
        return phases.stream().allMatch(phase -> phase.getScheduledStartDate() == null || scheduledStartDate == null
                || !phase.getScheduledStartDate().before(scheduledStartDate));
    }

    public FlagStatus getRealFlagStatus() {
        return realFlagStatus;
    }

    /** The worst flag of the release and its tasks. */
    public void updateRealFlagStatus() {
        // Compares flags by enum order, with a later constant counting as worse. A null release
        // flag starts from OK, and null task flags are skipped.
        FlagStatus worst = flagStatus == null ? FlagStatus.OK : flagStatus;
        for (Task task : getAllTasks()) {
            if (task.getFlagStatus() != null && task.getFlagStatus().compareTo(worst) > 0) {
                worst = task.getFlagStatus();
            }
        }
        realFlagStatus = worst;
    }

    public List<Team> getTeams() {
        return teams;
    }

    public void setTeams(List<Team> teams) {
        this.teams = teams;
    }

    public void addTeam(Team team) {
        teams.add(team);
    }

    public Team getTeamWithId(String teamId) {
        return teams.stream().filter(team -> Objects.equals(teamId, team.getId())).findFirst().orElse(null);
    }

    /**
     * Updates the team of the same id in place, so that those who hold it see the change.
     */
    public void updateTeam(Team team) {
        // Copies the name, members, roles and permissions onto the stored team and keeps that
        // object; a team with the given id is expected to be present.
        Team existing = getTeamWithId(team.getId());
        existing.setTeamName(team.getTeamName());
        existing.setMembers(team.getMembers());
        existing.setRoles(team.getRoles());
        existing.setPermissions(team.getPermissions());
    }

    public void deleteTeam(String teamId) {
        teams.removeIf(team -> Objects.equals(teamId, team.getId()));
    }

    public Team getAdminTeam() {
        // Returns the first team named exactly ADMIN_TEAM_NAME, or null if there is none.
        return teams.stream().filter(team -> ADMIN_TEAM_NAME.equals(team.getTeamName())).findFirst().orElse(null);
    }

    public List<Variable> getVariables() {
        return variables;
    }

    public void setVariables(List<Variable> variables) {
        this.variables = variables;
    }

    public Map<String, Variable> getVariablesByKeys() {
        // The map is rebuilt on each call. When two variables share a key the later one wins, and
        // the keys keep list order.
        Map<String, Variable> byKey = new LinkedHashMap<>();
        variables.forEach(variable -> byKey.put(variable.getKey(), variable));
        return byKey;
    }

    public void checkVariableCanBeAdded(Variable variable) {
        Preconditions.checkArgument(variable.getKey() != null && !variable.getKey().isEmpty(), "A variable needs a key");
        // Rejects a null or empty key and a key that is already present, each with
        // IllegalArgumentException.
        Preconditions.checkArgument(!getVariablesByKeys().containsKey(variable.getKey()), "A variable with key '%s' already exists in release '%s'", variable.getKey(), title);
    }

    /** The variable keys used in the release, its phases and tasks. */
    private Set<String> usedVariableKeys() {
        // Scans the release's own text properties, then each phase's, then asks each task for its
        // keys; the LinkedHashSet keeps one copy of each key.
        Set<String> keys = new LinkedHashSet<>(variableKeysIn(this));
        phases.forEach(phase -> keys.addAll(variableKeysIn(phase)));
        getAllTasks().forEach(task -> keys.addAll(task.usedVariableKeys()));
        return keys;
    }

    public boolean isVariableUsed(Variable variable) {
        return usedVariableKeys().contains(variable.getKey());
    }

    public static void setGlobalAndFolderVariableKeys(Function<Release, Set<String>> keys) {
        // Static, so one function serves every release in the process. It returns keys in ${key}
        // form, as the comparison in scanAndAddNewVariables shows.
        globalAndFolderVariableKeys = keys;
    }

    /** Adds a text variable for each key the release uses and has no variable for, nor sees as a global or folder variable. */
    public void scanAndAddNewVariables() {
        // Text "${app} on ${env}" with a release variable app and a global ${env} adds nothing;
        // without that global, a StringVariable with key env is added.
        Set<String> known = getVariablesByKeys().keySet();
        Set<String> globalAndFolderKeys = globalAndFolderVariableKeys.apply(this);
        for (String key : usedVariableKeys()) {
            // Release variables are compared by plain key, but global and folder keys by ${key}.
            if (!known.contains(key) && !globalAndFolderKeys.contains(variableSyntax(key))) {
                StringVariable variable = new StringVariable();
                variable.setKey(key);
                variables.add(variable);
            }
        }
    }

    /** The values of the text variables as ${key} to value, passwords left out. */
    public Map<String, String> getAllStringVariableValues() {
        Map<String, String> values = new LinkedHashMap<>();
        // Keys are wrapped, so the variable env appears as "${env}"; password variables go to
        // getPasswordVariableValues instead.
        variables.stream().filter(variable -> !variable.isPassword())
                .forEach(variable -> values.put(variableSyntax(variable.getKey()), variable.getValueAsString()));
        return values;
    }

    public Map<String, String> getPasswordVariableValues() {
        Map<String, String> values = new LinkedHashMap<>();
        variables.stream().filter(Variable::isPassword)
                .forEach(variable -> values.put(variableSyntax(variable.getKey()), variable.getValueAsString()));
        return values;
    }

    /** Sets the values by key (with or without ${}); a key without variable gets a new one. */
    public void setVariableValues(Map<String, Object> values) {
        setValues(values, false);
    }

    public void setPasswordVariableValues(Map<String, Object> values) {
        setValues(values, true);
    }

    private void setValues(Map<String, Object> values, boolean passwords) {
        Map<String, Variable> byKey = getVariablesByKeys();
        values.forEach((key, value) -> {
            // {"${env}": "prod", "app": "x"} sets env and app. A missing variable is created as a
            // password or text variable according to the flag, while an existing one keeps its
            // type.
            String plainKey = withoutVariableSyntax(key);
            Variable variable = byKey.get(plainKey);
            if (variable == null) {
                variable = passwords ? new PasswordStringVariable() : new StringVariable();
                variable.setKey(plainKey);
                variables.add(variable);
            }
            variable.setUntypedValue(value);
        });
    }

    private static String variableSyntax(String key) {
        return "${" + key + "}";
    }

    private static String withoutVariableSyntax(String key) {
        // "${a}" gives "a"; a key lacking either end, such as "${a", stays as given.
        return key.startsWith("${") && key.endsWith("}") ? key.substring(2, key.length() - 1) : key;
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<Attachment> attachments) {
        this.attachments = attachments;
    }

    /** The attachments of the release itself, not those of its tasks. */
    public List<Attachment> getReleaseAttachments() {
        // Compares attachments by equals and leaves out every attachment that any task holds.
        Set<Attachment> ofTasks = new LinkedHashSet<>();
        getAllTasks().forEach(task -> ofTasks.addAll(task.getAttachments()));
        return attachments.stream().filter(attachment -> !ofTasks.contains(attachment)).collect(Collectors.toList());
    }

    public Set<Task> getTasksUsingAttachment(String attachmentId) {
        return getAllTasks().stream().filter(task -> task.getAttachments().stream().anyMatch(a -> attachmentId.equals(a.getId())))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /** A trigger may start a release from this template unless that would run two at a time when not allowed. */
    public boolean canTriggerReleases() {
        // With concurrency turned off and one triggered release running, no new release may start;
        // with it turned on, the count doesn't matter.
        return allowConcurrentReleasesFromTrigger || runningTriggeredReleasesCount == 0;
    }

    public int getRunningTriggeredReleasesCount() {
        return runningTriggeredReleasesCount;
    }

    public void setRunningTriggeredReleasesCount(int runningTriggeredReleasesCount) {
        this.runningTriggeredReleasesCount = runningTriggeredReleasesCount;
    }

    public void incrementRunningTriggeredReleasesCount() {
        runningTriggeredReleasesCount++;
    }

    public void decrementRunningTriggeredReleasesCount() {
        // Clamped at zero, so an extra decrement can't make the count negative.
        runningTriggeredReleasesCount = Math.max(0, runningTriggeredReleasesCount - 1);
    }

    public boolean isAllowConcurrentReleasesFromTrigger() {
        return allowConcurrentReleasesFromTrigger;
    }

    public void setAllowConcurrentReleasesFromTrigger(boolean allowConcurrentReleasesFromTrigger) {
        this.allowConcurrentReleasesFromTrigger = allowConcurrentReleasesFromTrigger;
    }

    public boolean isCreatedFromTrigger() {
        return createdFromTrigger;
    }

    public void setCreatedFromTrigger(boolean createdFromTrigger) {
        this.createdFromTrigger = createdFromTrigger;
    }

    @Override
    public Map<String, Object> get$metadata() {
        return metadata;
    }

    public Integer getCiUid() {
        return ciUid;
    }

    public void setCiUid(Integer ciUid) {
        this.ciUid = ciUid;
    }

    public List<ReleaseExtension> getExtensions() {
        return extensions;
    }

    public boolean isAbortOnFailure() {
        return abortOnFailure;
    }

    public void setAbortOnFailure(boolean abortOnFailure) {
        this.abortOnFailure = abortOnFailure;
    }

    public boolean isAllowPasswordsInAllFields() {
        return allowPasswordsInAllFields;
    }

    public void setAllowPasswordsInAllFields(boolean allowPasswordsInAllFields) {
        this.allowPasswordsInAllFields = allowPasswordsInAllFields;
    }

    public boolean isAutoStart() {
        return autoStart;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public boolean isCalendarPublished() {
        return calendarPublished;
    }

    public void setCalendarPublished(boolean calendarPublished) {
        this.calendarPublished = calendarPublished;
    }

    public String getCalendarLinkToken() {
        return calendarLinkToken;
    }

    public void setCalendarLinkToken(String calendarLinkToken) {
        this.calendarLinkToken = calendarLinkToken;
    }

    public boolean isTutorial() {
        return tutorial;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public String getAbortComment() {
        return abortComment;
    }

    public String getOriginTemplateId() {
        return originTemplateId;
    }

    public void setOriginTemplateId(String originTemplateId) {
        this.originTemplateId = originTemplateId;
    }

    public String getRootReleaseId() {
        return rootReleaseId;
    }

    public void setRootReleaseId(String rootReleaseId) {
        this.rootReleaseId = rootReleaseId;
    }

    public String getStartedFromTaskId() {
        return startedFromTaskId;
    }

    public void setStartedFromTaskId(String startedFromTaskId) {
        this.startedFromTaskId = startedFromTaskId;
    }

    public String getScriptUsername() {
        return scriptUsername;
    }

    public void setScriptUsername(String scriptUsername) {
        this.scriptUsername = scriptUsername;
    }

    public boolean hasScriptUsername() {
        return scriptUsername != null && !scriptUsername.isEmpty();
    }

    public String getScriptUserPassword() {
        return scriptUserPassword;
    }

    public void setScriptUserPassword(String scriptUserPassword) {
        this.scriptUserPassword = scriptUserPassword;
    }

    public int getMaxConcurrentReleases() {
        return maxConcurrentReleases;
    }
}

package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xlrelease.domain.status.PhaseStatus;
import com.torrotro.xlrelease.domain.status.TaskStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * A phase of a release: its tasks run one after the other, and the release moves on to the next
 * phase once they are all done.
 */
@Metadata(description = "A phase of a release.")
public class Phase extends PlanItem implements TaskContainer {
    @Property(asContainment = true, required = false)
    private Release release;
    @Property(asContainment = true, required = false)
    private List<Task> tasks = new ArrayList<>();
    @Property(required = false)
    private PhaseStatus status = PhaseStatus.PLANNED;
    @Property(required = false)
    private String color;
    @Property(required = false, hidden = true)
    private String originId;

    @Override
    public Release getRelease() {
        return release;
    }

    public void setRelease(Release release) {
        this.release = release;
    }

    @Override
    public List<Task> getTasks() {
        return tasks;
    }

    public Task getTask(int index) {
        return tasks.get(index);
    }

    /** The tasks of the phase, those inside groups included. */
    public List<Task> getAllTasks() {
        List<Task> all = new ArrayList<>();
        tasks.forEach(task -> all.addAll(task.getAllTasks()));
        return all;
    }

    public PhaseStatus getStatus() {
        return status;
    }

    public void setStatus(PhaseStatus status) {
        this.status = status;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getOriginId() {
        return originId;
    }

    public void setOriginId(String originId) {
        this.originId = originId;
    }

    /** The first top-level task that is running, waiting or failed. */
    public Task getCurrentTask() {
        return tasks.stream().filter(Task::isActive).findFirst().orElse(null);
    }

    public boolean hasCurrentTask() {
        return getCurrentTask() != null;
    }

    public boolean isPlanned() {
        return status == PhaseStatus.PLANNED;
    }

    public boolean isActive() {
        return status.isActive();
    }

    @Override
    public boolean isDone() {
        return status == PhaseStatus.COMPLETED || status == PhaseStatus.SKIPPED;
    }

    @Override
    public boolean isAborted() {
        return status == PhaseStatus.ABORTED;
    }

    @Override
    public boolean isUpdatable() {
        return !status.isDone();
    }

    public void resetToPlanned() {
        status = PhaseStatus.PLANNED;
        clearDates();
        tasks.forEach(Task::resetToPlanned);
    }

    Changes start() {
        status = PhaseStatus.IN_PROGRESS;
        markStarted();
        Changes changes = new Changes();
        changes.update(this);
        getAllTasks().forEach(changes::backup);
        changes.addAll(startNextTask());
        return changes;
    }

    @Override
    public Changes startNextTask() {
        return TaskContainer.startInSequence(tasks, this::complete);
    }

    private Changes complete() {
        Changes changes = new Changes();
        if (isActive()) {
            status = PhaseStatus.COMPLETED;
            markEnded();
            changes.update(this);
            changes.addAll(release.startNextPhase());
        }
        return changes;
    }

    void abort(Changes changes) {
        getAllTasks().forEach(task -> task.abort(changes));
        if (isActive()) {
            status = PhaseStatus.ABORTED;
            markEnded();
            changes.update(this);
        }
    }

    /** Sets the phase FAILING or FAILED while a task in it has failed, IN_PROGRESS otherwise. */
    void refreshFlowStatus(Changes changes) {
        if (isActive()) {
            PhaseStatus flowStatus = PhaseStatus.valueOf(flowStatusOf(tasks, changes));
            if (flowStatus != status) {
                status = flowStatus;
                changes.update(this);
            }
        }
    }

    /**
     * The flow status of a list of tasks, after their groups have been refreshed: FAILED when a
     * task has failed and nothing else runs, FAILING when other tasks still run, else IN_PROGRESS.
     */
    static String flowStatusOf(List<Task> tasks, Changes changes) {
        boolean failed = false;
        boolean running = false;
        for (Task task : tasks) {
            if (task instanceof TaskGroup) {
                ((TaskGroup) task).refreshFlowStatus(changes);
            }
            failed |= task.getStatus() == TaskStatus.FAILED || task.getStatus() == TaskStatus.FAILING;
            running |= task.isActive() && task.getStatus() != TaskStatus.FAILED;
        }
        return failed ? (running ? "FAILING" : "FAILED") : "IN_PROGRESS";
    }
}

/*
 * Builds a light copy of a release in its constructor: the release's status plus one phase view
 * per phase, each holding a view of every task that phase.getAllTasks returns. Only id, type,
 * title and status are copied at each level.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;

import java.util.List;
import java.util.stream.Collectors;

/**
 * A release with its phases and their tasks, by id, title and status, for picking the target of a
 * gate dependency.
 */
public class ReleaseView extends PlanItemView {
    private ReleaseStatus status;
    private List<PhaseOverviewView> phases;

    public ReleaseView(Release release) {
        super(release);
        this.status = release.getStatus();
        this.phases = release.getPhases().stream().map(ReleaseView::toPhaseView).collect(Collectors.toList());
    }

    private static PhaseOverviewView toPhaseView(Phase phase) {
        PhaseOverviewView view = new PhaseOverviewView();
        // The type is turned to text with toString, so the view carries whatever string the type
        // object gives.
        fill(view, phase.getId(), phase.getType().toString(), phase.getTitle());
        view.setStatus(phase.getStatus());
        view.setTasks(phase.getAllTasks().stream().map(ReleaseView::toTaskView).collect(Collectors.toList()));
        return view;
    }

    private static TaskOverviewView toTaskView(Task task) {
        TaskOverviewView view = new TaskOverviewView();
        fill(view, task.getId(), task.getType().toString(), task.getTitle());
        view.setStatus(task.getStatus());
        return view;
    }

    /**
     * Shared by phase and task views, which both take PlanItemView's setters; all other inherited
     * fields stay unset.
     */
    private static void fill(PlanItemView view, String id, String type, String title) {
        view.setId(id);
        view.setType(type);
        view.setTitle(title);
    }

    public ReleaseStatus getStatus() {
        return status;
    }

    public List<PhaseOverviewView> getPhases() {
        return phases;
    }
}

package com.torrotro.xlrelease.planner;

import com.torrotro.xlrelease.domain.ParallelGroup;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.PlanItem;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.TaskGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * A release, phase or task in a plan, with its children and, once planned, the start and end
 * that the planner worked out for it.
 */
public class PlannerReleaseItem {

    private final PlanItem item;
    private final List<PlannerReleaseItem> children;
    private final boolean parallel;
    private DateTime startDate;
    private DateTime endDate;

    private PlannerReleaseItem(PlanItem item, List<PlannerReleaseItem> children, boolean parallel) {
        this.item = item;
        this.children = children;
        this.parallel = parallel;
    }

    /**
     * The plan items of a release as a tree: the release holds its phases, a phase and a task
     * group their tasks; the tasks of a parallel group run side by side.
     */
    public static PlannerReleaseItem transform(PlanItem item) {
        List<? extends PlanItem> children = Collections.emptyList();
        if (item instanceof Release) {
            children = ((Release) item).getPhases();
        } else if (item instanceof Phase) {
            children = ((Phase) item).getTasks();
        } else if (item instanceof TaskGroup) {
            children = ((TaskGroup) item).getTasks();
        }
        List<PlannerReleaseItem> plannerChildren = new ArrayList<>();
        for (PlanItem child : children) {
            plannerChildren.add(transform(child));
        }
        return new PlannerReleaseItem(item, plannerChildren, item instanceof ParallelGroup);
    }

    public PlanItem getItem() {
        return item;
    }

    public List<PlannerReleaseItem> getChildren() {
        return children;
    }

    public boolean isParallel() {
        return parallel;
    }

    public DateTime getStartDate() {
        return startDate;
    }

    public DateTime getEndDate() {
        return endDate;
    }

    void setPlannedDates(DateTime startDate, DateTime endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    /**
     * From the planned start to the planned end; zero before planning.
     */
    public Duration getDuration() {
        return startDate == null || endDate == null ? Duration.ZERO : new Duration(startDate, endDate);
    }
}

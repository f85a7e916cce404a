package com.torrotro.xlrelease.planner;

import com.torrotro.xlrelease.domain.PlanItem;

import org.joda.time.DateTime;

/**
 * Works out when each item of a release will start and end. An item starts when the one before it
 * ends (children of a parallel group all start with the group), not before its scheduled start;
 * one that has started keeps its real start. It lasts its planned duration (in seconds), or until
 * its due date, or until its real end once done, and never ends before its children.
 */
public class Planner {

    public static void makePlan(PlannerReleaseTree tree, DateTime start) {
        plan(tree.root(), start);
    }

    private static DateTime plan(PlannerReleaseItem plannerItem, DateTime earliestStart) {
        PlanItem item = plannerItem.getItem();
        DateTime start = earliestStart;
        if (item.getStartDate() != null) {
            start = new DateTime(item.getStartDate());
        } else if (item.getScheduledStartDate() != null && new DateTime(item.getScheduledStartDate()).isAfter(start)) {
            start = new DateTime(item.getScheduledStartDate());
        }

        DateTime end = start;
        if (item.getEndDate() != null) {
            end = new DateTime(item.getEndDate());
        } else if (item.getPlannedDuration() != null) {
            end = start.plusSeconds(item.getPlannedDuration());
        } else if (item.getDueDate() != null && new DateTime(item.getDueDate()).isAfter(start)) {
            end = new DateTime(item.getDueDate());
        }

        DateTime next = start;
        for (PlannerReleaseItem child : plannerItem.getChildren()) {
            DateTime childEnd = plan(child, plannerItem.isParallel() ? start : next);
            if (childEnd.isAfter(next)) {
                next = childEnd;
            }
        }
        if (next.isAfter(end)) {
            end = next;
        }
        plannerItem.setPlannedDates(start, end);
        return end;
    }
}

/*
 * Checks how the planner lays out time over a template. Tasks in a phase follow one another, and a
 * parallel group lasts as long as its longest child, while phases run in sequence.
 */
package com.torrotro.xlrelease.planner;

import com.torrotro.xlrelease.PlanItems;
import com.torrotro.xlrelease.domain.ParallelGroup;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;

import org.joda.time.DateTime;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PlannerTest {

    @Test
    public void tasksOfAPhaseFollowEachOtherAndTheTasksOfAParallelGroupRunSideBySide() {
        // The group's children run side by side, so the group takes 7200 seconds, the longer of
        // the two.
        Task parallel = PlanItems.withTasks(new ParallelGroup(), task(1800), task(7200));
        Release template = PlanItems.release(null, "Template", PlanItems.phase(null, "Build", task(3600), parallel),
                PlanItems.phase(null, "Deploy", task(600)));

        PlannerReleaseTree tree = PlannerReleaseTree.apply(PlannerReleaseItem.transform(template));
        // The plan starts from a fixed start time so that the expected start dates can be computed
        // from it.
        DateTime start = new DateTime(2024, 1, 1, 9, 0);
        Planner.makePlan(tree, start);

        // 3600 for the first task, plus 7200 for the group, plus 600 for the Deploy task, gives
        // 11400 seconds.
        assertEquals(3600 + 7200 + 600, tree.root().getDuration().getStandardSeconds());
        // The group is the second child of the first phase, so it starts 3600 seconds after the
        // plan start, once the first task ends.
        assertEquals(start.plusSeconds(3600), tree.root().getChildren().get(0).getChildren().get(1).getStartDate());
    }

    private static Task task(int plannedSeconds) {
        Task task = PlanItems.task(null, "Task");
        // Planned durations are given in seconds, which matches the getStandardSeconds comparison
        // above.
        task.setPlannedDuration(plannedSeconds);
        return task;
    }
}

package com.torrotro.xlrelease.planner;

import com.torrotro.xlrelease.builder.PhaseBuilder;
import com.torrotro.xlrelease.builder.ReleaseBuilder;
import com.torrotro.xlrelease.builder.TaskBuilder;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;

import org.joda.time.DateTime;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PlannerTest {

    @Test
    public void tasksOfAPhaseFollowEachOtherAndTheTasksOfAParallelGroupRunSideBySide() {
        Task parallel = TaskBuilder.newParallelGroup().withTitle("Tests").withTasks(task(1800), task(7200)).build();
        Release template = ReleaseBuilder.newRelease().withTitle("Template").withPhases(
                PhaseBuilder.newPhase().withTitle("Build").withTasks(task(3600), parallel).build(),
                PhaseBuilder.newPhase().withTitle("Deploy").withTasks(task(600)).build()).build();

        PlannerReleaseTree tree = PlannerReleaseTree.apply(PlannerReleaseItem.transform(template));
        DateTime start = new DateTime(2024, 1, 1, 9, 0);
        Planner.makePlan(tree, start);

        assertEquals(3600 + 7200 + 600, tree.root().getDuration().getStandardSeconds());
        assertEquals(start.plusSeconds(3600), tree.root().getChildren().get(0).getChildren().get(1).getStartDate());
    }

    private static Task task(int plannedSeconds) {
        Task task = TaskBuilder.newTask().withTitle("Task").build();
        task.setPlannedDuration(plannedSeconds);
        return task;
    }
}

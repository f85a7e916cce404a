/*
 * Drives one in-memory release through its lifecycle without a server and checks the status of the
 * release, its phases and its tasks after each step. The fixture is rebuilt before every test: a
 * Build phase runs a plain task and then a parallel group of two tasks, and a Deploy phase holds
 * one task. Each release call returns a Changes object carrying updated items, operations and post
 * actions. The tests replay the post actions into a recording visitor to see which execution
 * requests the domain issues, such as running a precondition or a failure handler.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.xlrelease.PlanItems;
import com.torrotro.xlrelease.domain.events.ReleaseExecutedEvent;
import com.torrotro.xlrelease.domain.recover.TaskRecoverOp;
import com.torrotro.xlrelease.domain.status.PhaseStatus;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.domain.variables.StringVariable;
import com.torrotro.xlrelease.service.ExecutionServiceVisitor;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ReleaseExecutionTest {
    /**
     * Every item id in the fixture is a path under this release id, and the release-level calls
     * below find their task by that id.
     */
    private static final String RELEASE_ID = "Applications/Folder1/Release1";

    private Release release;
    private Phase build;
    private Phase deploy;
    private Task prepare;
    private ParallelGroup tests;
    private Task unitTests;
    private ScriptTask smokeTests;
    private Task ship;

    @Before
    public void buildRelease() {
        prepare = task("Task1", "Prepare");
        unitTests = task("Task3", "Unit tests");
        // The smoke test is a ScriptTask rather than a plain task, so it is built by hand, and its
        // id nests under the parallel group's id Task2.
        smokeTests = new ScriptTask();
        smokeTests.setId(RELEASE_ID + "/Phase1/Task2/Task4");
        tests = PlanItems.withTasks(new ParallelGroup(), unitTests, smokeTests);
        tests.setId(RELEASE_ID + "/Phase1/Task2");
        ship = task("Task5", "Ship");
        // The helper always files a task under Phase1, so the Deploy task's id is reset here to
        // sit under Phase2, where it actually lives.
        ship.setId(RELEASE_ID + "/Phase2/Task5");
        build = PlanItems.phase(RELEASE_ID + "/Phase1", "Build", prepare, tests);
        deploy = PlanItems.phase(RELEASE_ID + "/Phase2", "Deploy", ship);
        release = PlanItems.release(RELEASE_ID, "Release 1", build, deploy);
    }

    /**
     * Builds a plain task whose id is the given name under the release's Phase1 path.
     */
    private static Task task(String name, String title) {
        return PlanItems.task(RELEASE_ID + "/Phase1/" + name, title);
    }

    @Test
    public void runsThroughBothPhasesToCompletedAsTasksAreCompleted() {
        // Only the first task of the first phase starts; the parallel group waits in PLANNED
        // because tasks of a phase run one after another.
        Changes changes = release.start();
        assertEquals(ReleaseStatus.IN_PROGRESS, release.getStatus());
        assertEquals(PhaseStatus.IN_PROGRESS, build.getStatus());
        assertEquals(TaskStatus.IN_PROGRESS, prepare.getStatus());
        assertEquals(TaskStatus.PLANNED, tests.getStatus());
        assertTrue(changes.getUpdatedItems().contains(prepare));

        // Completing the first task starts both children of the parallel group in the same call,
        // yet exactly one post action is expected from it.
        changes = release.markTaskAsDone(prepare.getId(), TaskStatus.COMPLETED);
        assertEquals(TaskStatus.IN_PROGRESS, unitTests.getStatus());
        assertEquals(TaskStatus.IN_PROGRESS, smokeTests.getStatus());
        assertEquals(1, executions(changes).size());

        // The group stays IN_PROGRESS while any child is unfinished, and the next phase is not
        // touched.
        release.markTaskAsDone(smokeTests.getId(), TaskStatus.COMPLETED);
        assertEquals(TaskStatus.IN_PROGRESS, tests.getStatus());
        assertEquals(PhaseStatus.PLANNED, deploy.getStatus());

        // A skipped task counts as finished, so this one call completes the group and the Build
        // phase, then starts Deploy and its first task.
        release.markTaskAsDone(unitTests.getId(), TaskStatus.SKIPPED);
        assertEquals(TaskStatus.COMPLETED, tests.getStatus());
        assertEquals(PhaseStatus.COMPLETED, build.getStatus());
        assertEquals(PhaseStatus.IN_PROGRESS, deploy.getStatus());
        assertEquals(TaskStatus.IN_PROGRESS, ship.getStatus());

        // Finishing the last task of the last phase completes the release, and the first recorded
        // operation is the release-executed event.
        changes = release.markTaskAsDone(ship.getId(), TaskStatus.COMPLETED);
        assertEquals(ReleaseStatus.COMPLETED, release.getStatus());
        assertEquals(PhaseStatus.COMPLETED, deploy.getStatus());
        assertTrue(changes.getOperations().get(0) instanceof ReleaseExecutedEvent);
    }

    @Test
    public void tasksDoneInAdvanceArePassedWhenTheirTurnComes() {
        release.start();
        // These calls go to the tasks themselves, not through the release, while both tasks are
        // still waiting for their turn.
        smokeTests.markAsDone(smokeTests.getId(), TaskStatus.COMPLETED_IN_ADVANCE);
        ship.markAsDone(ship.getId(), TaskStatus.SKIPPED_IN_ADVANCE);

        release.markTaskAsDone(prepare.getId(), TaskStatus.COMPLETED);
        assertEquals(TaskStatus.COMPLETED, smokeTests.getStatus());
        assertEquals(TaskStatus.IN_PROGRESS, unitTests.getStatus());

        // Because the Deploy task was already skipped in advance, finishing the last Build task
        // carries the release straight through to COMPLETED.
        release.markTaskAsDone(unitTests.getId(), TaskStatus.COMPLETED);
        assertEquals(TaskStatus.SKIPPED, ship.getStatus());
        assertEquals(ReleaseStatus.COMPLETED, release.getStatus());
    }

    @Test
    public void aFailureInAParallelGroupIsFailingWhileOtherTasksRunThenFailed() {
        release.start();
        release.markTaskAsDone(prepare.getId(), TaskStatus.COMPLETED);

        // While the other child is still running, a failed child leaves its group and the release
        // FAILING rather than FAILED.
        release.failTask(unitTests.getId(), "Red", false);
        assertEquals(TaskStatus.FAILING, tests.getStatus());
        assertEquals(ReleaseStatus.FAILING, release.getStatus());

        // Once no sibling is left running, the group and the release settle on FAILED.
        release.markTaskAsDone(smokeTests.getId(), TaskStatus.COMPLETED);
        assertEquals(TaskStatus.FAILED, tests.getStatus());
        assertEquals(ReleaseStatus.FAILED, release.getStatus());

        // Skipping the failed task lets the release resume: the next phase starts and the release
        // returns to IN_PROGRESS.
        release.markTaskAsDone(unitTests.getId(), TaskStatus.SKIPPED);
        assertEquals(PhaseStatus.IN_PROGRESS, deploy.getStatus());
        assertEquals(ReleaseStatus.IN_PROGRESS, release.getStatus());
    }

    @Test
    public void aFailureHandlerRunsBeforeTheTaskFailsAndAbortOnFailureAbortsTheRelease() {
        release.setAbortOnFailure(true);
        prepare.setTaskFailureHandlerEnabled(true);
        prepare.setTaskRecoverOp(TaskRecoverOp.RUN_SCRIPT);
        release.start();

        // With a failure handler enabled, the first failure does not fail the task. It moves the
        // task to FAILURE_HANDLER_IN_PROGRESS and asks for the handler to run.
        Changes changes = release.failTask(prepare.getId(), "Broken", false);
        assertEquals(TaskStatus.FAILURE_HANDLER_IN_PROGRESS, prepare.getStatus());
        RecordingVisitor visitor = new RecordingVisitor();
        changes.getPostActions().forEach(action -> action.accept(visitor));
        assertEquals(List.of("failureHandler"), visitor.calls);

        // A second failure, arriving while the handler is in progress, ends the task, and
        // abort-on-failure then aborts the whole release.
        release.failTask(prepare.getId(), "Handler gave up", false);
        assertEquals(TaskStatus.ABORTED, prepare.getStatus());
        assertEquals(ReleaseStatus.ABORTED, release.getStatus());
    }

    @Test
    public void aPreconditionIsEvaluatedBeforeTheTaskRuns() {
        prepare.setPrecondition("result = True");
        // A task with a precondition is held in PRECONDITION_IN_PROGRESS at start, and a request
        // to evaluate the precondition is issued.
        Changes changes = release.start();

        assertEquals(TaskStatus.PRECONDITION_IN_PROGRESS, prepare.getStatus());
        RecordingVisitor visitor = new RecordingVisitor();
        changes.getPostActions().forEach(action -> action.accept(visitor));
        assertEquals(List.of("precondition"), visitor.calls);

        // Validation of the precondition releases the task into IN_PROGRESS.
        release.taskPreconditionValidated(prepare.getId());
        assertEquals(TaskStatus.IN_PROGRESS, prepare.getStatus());
    }

    @Test
    public void aTaskUsingARequiredVariableWithoutValueWaitsForInput() {
        StringVariable version = new StringVariable();
        version.setKey("version");
        release.getVariables().add(version);
        // The description refers to the variable, and the variable has no value yet, so the task
        // cannot start normally.
        prepare.setDescription("Tag ${version}");

        release.start();
        assertEquals(TaskStatus.WAITING_FOR_INPUT, prepare.getStatus());

        version.setUntypedValue("1.0");
        // After the value is filled in, startWithInput moves the waiting task on to IN_PROGRESS.
        release.startWithInput(prepare.getId());
        assertEquals(TaskStatus.IN_PROGRESS, prepare.getStatus());
    }

    @Test
    public void aVariableThatATaskWritesIntoIsNoInput() {
        CreateReleaseTask create = new CreateReleaseTask();
        create.setId(RELEASE_ID + "/Phase1/Task9");
        // This field names the variable the task will write into, so the variable being empty must
        // not hold the task back.
        create.setCreatedReleaseId("${newId}");
        // A separate one-phase release is built around the task here; the fixture release is not
        // used.
        Release creating = PlanItems.release(RELEASE_ID, "Release 2", PlanItems.phase(RELEASE_ID + "/Phase1", "Create", create));
        StringVariable newId = new StringVariable();
        newId.setKey("newId");
        creating.getVariables().add(newId);

        creating.start();
        assertEquals(TaskStatus.IN_PROGRESS, create.getStatus());
    }

    @Test
    public void abortEndsEveryActiveTask() {
        release.start();
        // Aborting after the first task finishes leaves the parallel group and both of its
        // children active.
        release.markTaskAsDone(prepare.getId(), TaskStatus.COMPLETED);

        // Abort ends only what is active. The finished task keeps COMPLETED, and the phase that
        // never started stays PLANNED.
        Changes changes = release.abort("Cancelled");

        assertEquals(ReleaseStatus.ABORTED, release.getStatus());
        assertEquals(PhaseStatus.ABORTED, build.getStatus());
        assertEquals(TaskStatus.ABORTED, tests.getStatus());
        assertEquals(TaskStatus.ABORTED, unitTests.getStatus());
        assertEquals(TaskStatus.ABORTED, smokeTests.getStatus());
        assertEquals(TaskStatus.COMPLETED, prepare.getStatus());
        assertEquals(PhaseStatus.PLANNED, deploy.getStatus());
        assertTrue(changes.getOperations().get(0) instanceof ReleaseExecutedEvent);
    }

    /**
     * Replays every post action of the change set into a fresh visitor and returns the recorded
     * call names in order.
     */
    private static List<String> executions(Changes changes) {
        RecordingVisitor visitor = new RecordingVisitor();
        changes.getPostActions().forEach(action -> action.accept(visitor));
        return visitor.calls;
    }

    /**
     * Records one name per execution request. Only executeTask adds the task id to its entry;
     * every other callback records a fixed word.
     */
    private static class RecordingVisitor implements ExecutionServiceVisitor {
        final List<String> calls = new ArrayList<>();

        @Override
        public void executeTask(Task task) {
            calls.add("task " + task.getId());
        }

        @Override
        public void executePrecondition(Task task) {
            calls.add("precondition");
        }

        @Override
        public void executeFacetCheck(Task task) {
            calls.add("facet");
        }

        @Override
        public void executeFailureHandler(Task task) {
            calls.add("failureHandler");
        }

        @Override
        public void executeAbortScript(Task task) {
            calls.add("abortScript");
        }

        @Override
        public void startOnScheduledDate(Task task) {
            calls.add("scheduledDate");
        }
    }
}

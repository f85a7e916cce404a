/*
 * Drives releases through their states with the release actor service of one context, which is
 * started once per class. Results are checked by reading releases back from the repository. Each
 * test signs in as admin first. releaseWith creates a release without a template and adds the
 * given tasks to its first phase through the actor service. Effects that arrive later are awaited
 * with waitUntil, which returns without error after a minute, so the assertion after it reports
 * any failure.
 */
package com.torrotro.xlrelease.actors;

import com.torrotro.xlrelease.ServerTestContext;

import com.torrotro.xlrelease.builder.ReleaseBuilder;
import com.torrotro.xlrelease.domain.Comment;
import com.torrotro.xlrelease.domain.GateTask;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.ScriptTask;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.UserProfile;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.domain.variables.StringVariable;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.repository.PhaseVersion;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.service.ReleaseService;
import com.torrotro.xlrelease.service.TaskSearchService;
import com.torrotro.xlrelease.service.UserProfileService;
import com.torrotro.xlrelease.user.User;
import com.torrotro.xlrelease.views.TaskFullView;
import com.torrotro.xlrelease.views.TaskSearchView;
import com.torrotro.xlrelease.views.TasksFilters;

import java.util.Collections;
import java.util.Date;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Releases run through the release actor service of the server's own context, on a database in memory.
 */
public class ReleaseActorServiceTest {

    /**
     * Shared by all tests and closed once after the last; its database name keeps it apart from
     * the contexts of other test classes.
     */
    private static GenericXmlApplicationContext context;
    private static ReleaseActorService actorService;
    private static ReleaseService releaseService;
    private static ReleaseRepository releaseRepository;

    @BeforeClass
    public static void startContext() throws Exception {
        context = ServerTestContext.start("actors");
        actorService = context.getBean(ReleaseActorService.class);
        releaseService = context.getBean(ReleaseService.class);
        releaseRepository = context.getBean(ReleaseRepository.class);
    }

    @AfterClass
    public static void stopContext() {
        context.close();
    }

    @Before
    public void signIn() {
        // Set before every test, so each test acts as admin; the token carries no credentials.
        SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken("admin", null, "ROLE_ADMIN"));
    }

    /**
     * Returns the release as stored after the tasks were added, so its first phase lists them,
     * with ids, in the order given.
     */
    private Release releaseWith(Task... tasks) {
        // get(0) below relies on a release made without a template having at least one phase.
        Release release = releaseService.createWithoutTemplate(ReleaseBuilder.newRelease().withTitle("Flow").withOwner("admin")
                .withScriptUsername("admin").withScriptUserPassword("admin").build(), null);
        String phaseId = release.getPhases().get(0).getId();
        for (Task task : tasks) {
            actorService.createTask(phaseId, task);
        }
        return releaseRepository.findById(release.getId());
    }

    /**
     * A plain manual task owned by admin, so a search for tasks assigned to the signed-in admin
     * can find it.
     */
    private static Task manual(String title) {
        Task task = new Task();
        task.setTitle(title);
        task.setOwner("admin");
        return task;
    }

    @Test
    public void taskSearchFindsTheActiveTaskAssignedToTheUser() {
        Release release = releaseWith(manual("Prepare"), manual("Ship"));
        actorService.startRelease(release.getId(), User.AUTHENTICATED_USER);
        TasksFilters filters = new TasksFilters();
        filters.setReleaseIds(Collections.singletonList(release.getId()));
        filters.setActive(true);
        filters.setAssignedToMe(true);

        TaskSearchView found = context.getBean(TaskSearchService.class).getTasksByRelease(filters, null);

        // Only the first task is active right after the start, so of the two tasks only Prepare is
        // expected.
        assertEquals(1, found.getReleases().size());
        assertEquals(Collections.singletonList("Prepare"), found.getReleases().get(0).getTasks().stream().map(TaskFullView::getTitle).collect(Collectors.toList()));
    }

    @Test
    public void aFailedTaskFailsTheReleaseUntilItIsRetried() {
        Release release = releaseWith(manual("Deploy"));
        String deploy = release.getPhases().get(0).getTasks().get(0).getId();
        actorService.startRelease(release.getId(), User.AUTHENTICATED_USER);

        // The release's status follows its task: failed along with it, and back in progress after
        // the retry.
        actorService.failTaskManually(deploy, "Host down");
        assertEquals(TaskStatus.FAILED, statusOf(release.getId(), deploy));
        assertEquals(ReleaseStatus.FAILED, releaseRepository.findById(release.getId()).getStatus());

        actorService.retryTask(deploy, "Host back");
        assertEquals(TaskStatus.IN_PROGRESS, statusOf(release.getId(), deploy));
        assertEquals(ReleaseStatus.IN_PROGRESS, releaseRepository.findById(release.getId()).getStatus());
    }

    @Test
    public void aGateWaitingForAReleaseThatAVariableNamesGoesOnWhenThatReleaseCompletes() throws Exception {
        Release target = releaseWith(manual("Build"));
        String build = target.getPhases().get(0).getTasks().get(0).getId();
        StringVariable upstream = new StringVariable();
        upstream.setKey("upstream");
        // The variable holds the target release's id, so the gate's dependency ${upstream}
        // resolves to that release.
        upstream.setValue(target.getId());
        Release waiting = releaseService.createWithoutTemplate(ReleaseBuilder.newRelease().withTitle("Waits").withOwner("admin")
                .withVariables(Collections.<Variable>singletonList(upstream)).build(), null);
        String gate = actorService.createTask(waiting.getPhases().get(0).getId(), new GateTask()).getId();
        actorService.createDependency(gate, "${upstream}");

        actorService.startRelease(target.getId(), User.AUTHENTICATED_USER);
        actorService.startRelease(waiting.getId(), User.AUTHENTICATED_USER);
        // The gate stays in progress while the target's build task is still open.
        assertEquals(TaskStatus.IN_PROGRESS, statusOf(waiting.getId(), gate));

        actorService.completeTask(build, "Built");
        // Completing the target's only task lets the gate, and so the waiting release, finish;
        // that happens later, so it is polled for.
        assertEquals(ReleaseStatus.COMPLETED, waitFor(waiting.getId(), ReleaseStatus.COMPLETED));
    }

    @Test
    public void restartedPhasePlansItsTasksAgainUntilTheReleaseIsResumed() {
        Release release = releaseWith(manual("Prepare"), manual("Ship"));
        String prepare = release.getPhases().get(0).getTasks().get(0).getId();
        String ship = release.getPhases().get(0).getTasks().get(1).getId();
        actorService.startRelease(release.getId(), User.AUTHENTICATED_USER);
        actorService.completeTask(prepare, "Prepared");

        // Restarting from the first task with PhaseVersion.ALL pauses the release and plans both
        // tasks again, while the comment left on completion is kept.
        Release restarted = actorService.restartPhase(release.getId(), release.getPhases().get(0).getId(), prepare, PhaseVersion.ALL);
        assertEquals(ReleaseStatus.PAUSED, restarted.getStatus());
        assertEquals(TaskStatus.PLANNED, statusOf(release.getId(), prepare));
        assertEquals(TaskStatus.PLANNED, statusOf(release.getId(), ship));
        assertEquals("Prepared", releaseRepository.findById(release.getId()).getTask(prepare).getComments().get(0).getText());

        // Resuming starts the first task of the phase again.
        actorService.resume(release.getId());
        assertEquals(TaskStatus.IN_PROGRESS, statusOf(release.getId(), prepare));
    }

    @Test
    public void aScriptThatRestartsItsPhaseStopsAndTheScriptServiceRestartsIt() throws Exception {
        ScriptTask script = new ScriptTask();
        script.setTitle("Restart");
        // Prints, restarts its own phase, then would print again; a second line of output would
        // show that the script ran on after the restart.
        script.setScript("print 'restarting'\nreleaseApi.restartPhase(release)\nprint 'after'");
        Release release = releaseWith(script);
        String taskId = release.getPhases().get(0).getTasks().get(0).getId();

        actorService.startRelease(release.getId(), User.AUTHENTICATED_USER);

        assertEquals(ReleaseStatus.PAUSED, waitFor(release.getId(), ReleaseStatus.PAUSED));
        // Output reaches the task's comments later, so it is polled for; once restarting shows,
        // the absence of after is checked.
        waitUntil(() -> comments(release.getId(), taskId).contains("restarting"));
        assertFalse(comments(release.getId(), taskId), comments(release.getId(), taskId).contains("after"));
        assertEquals(TaskStatus.PLANNED, statusOf(release.getId(), taskId));
    }

    @Test
    public void aTaskWaitingForItsScheduledStartDateStartsByItselfThen() throws Exception {
        Task later = manual("Later");
        later.setWaitForScheduledStartDate(true);
        // Three seconds ahead, so the task is still pending right after the start and begins well
        // within the one-minute wait.
        later.setScheduledStartDate(new Date(System.currentTimeMillis() + 3000));
        Release release = releaseWith(later);
        String taskId = release.getPhases().get(0).getTasks().get(0).getId();

        actorService.startRelease(release.getId(), User.AUTHENTICATED_USER);
        assertEquals(TaskStatus.PENDING, statusOf(release.getId(), taskId));

        waitUntil(() -> statusOf(release.getId(), taskId) == TaskStatus.IN_PROGRESS);
        assertEquals(TaskStatus.IN_PROGRESS, statusOf(release.getId(), taskId));
    }

    @Test
    public void aNewUserGetsTheWelcomeReleaseStartedAndOwnedByThem() throws Exception {
        // Saving a profile for a new user is expected to create a welcome release named after the
        // full name, started and owned by that user; it appears later.
        context.getBean(UserProfileService.class).save(new UserProfile("grace", null, "Grace Hopper", true));

        // welcome reads all releases on each call, so every poll looks the release up again.
        waitUntil(() -> welcome("Welcome Grace Hopper").isPresent() && welcome("Welcome Grace Hopper").get().getStatus() == ReleaseStatus.IN_PROGRESS);
        assertEquals(ReleaseStatus.IN_PROGRESS, welcome("Welcome Grace Hopper").get().getStatus());
        assertEquals("grace", welcome("Welcome Grace Hopper").get().getOwner());
    }

    private static Optional<Release> welcome(String title) {
        // The first release whose title is exactly the one given, or empty if none has it.
        return releaseRepository.findAll().stream().filter(release -> title.equals(release.getTitle())).findFirst();
    }

    private static String comments(String releaseId, String taskId) {
        // The texts of the task's comments joined with line breaks, so contains can search the
        // output across all of them.
        return releaseRepository.findById(releaseId).getTask(taskId).getComments().stream().map(Comment::getText).collect(Collectors.joining("\n"));
    }

    /**
     * Polls every 100 ms for up to 60 seconds and returns whether or not the condition was met, so
     * callers assert afterwards.
     */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
    }

    /**
     * Returns the status read after the wait, so on a timeout the caller's assertion shows the
     * status the release last had.
     */
    private static ReleaseStatus waitFor(String releaseId, ReleaseStatus status) throws InterruptedException {
        waitUntil(() -> releaseRepository.getStatus(releaseId) == status);
        return releaseRepository.getStatus(releaseId);
    }

    /**
     * Reads the release again on each call, so it reflects changes made since the caller's copy
     * was loaded.
     */
    private static TaskStatus statusOf(String releaseId, String taskId) {
        return releaseRepository.findById(releaseId).getTask(taskId).getStatus();
    }
}

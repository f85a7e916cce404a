/*
 * Runs automated tasks against a full server context and checks their effects after the fact. Each
 * test builds a new release holding the variable name set to world and one task, then starts it
 * through the actor service. It polls the repository for up to a minute until the task reaches the
 * expected status. The test then re-reads the task and checks its comments, the release variables,
 * the log attachment or database rows. The context and the beans fetched from it are static and
 * shared by all tests, so releases from earlier tests stay in the same store.
 */
package com.torrotro.xlrelease.domain.tasks;

import com.torrotro.xlrelease.PlanItems;
import com.torrotro.xlrelease.ServerTestContext;

import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.builder.ReleaseBuilder;
import com.torrotro.xlrelease.domain.Comment;
import com.torrotro.xlrelease.domain.CreateReleaseTask;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.ScriptTask;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.domain.variables.StringVariable;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.service.AttachmentService;
import com.torrotro.xlrelease.service.ReleaseService;
import com.torrotro.xlrelease.user.User;

import com.google.common.io.ByteStreams;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Automated tasks of a started release, run by the server's own context as the release's script user.
 */
public class AutomatedTasksTest {

    /**
     * The context is started once per class, and every test reuses it and the three beans taken
     * from it below.
     */
    private static GenericXmlApplicationContext context;
    private static ReleaseActorService actorService;
    private static ReleaseService releaseService;
    private static ReleaseRepository releaseRepository;

    @BeforeClass
    public static void startContext() throws Exception {
        context = ServerTestContext.start("automated");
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
        SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken("admin", null, "ROLE_ADMIN"));
    }

    @Test
    public void scriptPrintsIntoItsTaskLogAndSetsAReleaseVariable() throws Exception {
        // The script reads the release variable and then overwrites it, so one run exercises both
        // the read path and the write-back of variables.
        Task task = runScript("print 'Hello ' + releaseVariables['name']\nreleaseVariables['name'] = 'done'", TaskStatus.COMPLETED);

        assertTrue(comments(task), comments(task).contains("Hello world"));
        // The new value must be visible on a fresh read of the release from the repository, not
        // only on the task object.
        assertEquals("done", releaseRepository.findById(task.getRelease().getId()).getVariablesByKeys().get("name").getValue());
        // The first attachment of the finished task holds the script output, read back through the
        // attachment service as UTF-8 text.
        String log = new String(ByteStreams.toByteArray(context.getBean(AttachmentService.class)
                .findById(task.getAttachments().get(0).getId()).getFile().getInputStream()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("Hello world"));
    }

    @Test
    public void scriptReadsTheValuesOfTheVariablesInItsScriptField() throws Exception {
        // The ${name} placeholder in the script field is replaced before the script runs, and the
        // stored script keeps the replaced text.
        Task task = runScript("print 'Hello ${name}'", TaskStatus.COMPLETED);

        assertTrue(comments(task), comments(task).contains("Hello world"));
        assertEquals("print 'Hello world'", ((ScriptTask) task).getScript());
    }

    @Test
    public void scriptsRunningAtOnceKeepTheirOutputAndTheVariablesTheySet() throws Exception {
        List<Task> started = new ArrayList<>();
        // All eight releases are started before any is waited on, so their scripts can run at the
        // same time.
        for (int i = 0; i < 8; i++) {
            started.add(start(script("for i in range(20):\n    print 'line %d' % i\nreleaseVariables['name'] = 'done'\nprint 'end'")));
        }
        for (Task task : started) {
            Task done = waitFor(task, TaskStatus.COMPLETED);
            // The last printed line must be followed directly by the final one in the joined
            // comments, so each task keeps its own complete output.
            assertTrue(comments(done), comments(done).contains("line 19\nend"));
            assertEquals("done", releaseRepository.findById(done.getRelease().getId()).getVariablesByKeys().get("name").getValue());
        }
    }

    @Test
    public void failingScriptFailsItsTaskWithTheError() throws Exception {
        // The script prints a line and then raises an error; the task must end FAILED.
        Task task = runScript("print 'connecting'\nraise Exception('no connection')", TaskStatus.FAILED);

        assertTrue(comments(task), comments(task).contains("connecting"));
        assertTrue(comments(task), comments(task).contains("no connection"));
        // Exactly one artifact row must be stored for the failed task's release, looked up by the
        // release's uid.
        assertEquals(1, (int) context.getBean(JdbcTemplate.class).queryForObject("SELECT COUNT(*) FROM XLR_ARTIFACTS WHERE release_uid = ?",
                Integer.class, task.getRelease().getCiUid()));
    }

    @Test
    public void createReleaseTaskStartsAReleaseFromItsTemplateAndKeepsItsId() throws Exception {
        Release template = releaseService.createTemplate(ReleaseBuilder.newRelease().withTitle("Child template").withOwner("admin").build());
        // The child template gets a task in its first phase before it is used as the template for
        // a new release.
        actorService.createTask(template.getPhases().get(0).getId(), PlanItems.task(null, "Inside"));
        CreateReleaseTask createRelease = new CreateReleaseTask();
        createRelease.setTitle("Create");
        createRelease.setTemplateId(template.getId());
        createRelease.setNewReleaseTitle("Child");
        // The placeholder names the release variable that receives the id of the created release.
        createRelease.setCreatedReleaseId("${name}");

        Task task = run(createRelease, TaskStatus.COMPLETED);

        // After the run, the task's field holds the real id of the child release, and the parent's
        // name variable holds the same id.
        String childId = ((CreateReleaseTask) task).getCreatedReleaseId();
        assertEquals(ReleaseStatus.IN_PROGRESS, releaseRepository.findById(childId).getStatus());
        assertEquals(childId, releaseRepository.findById(task.getRelease().getId()).getVariablesByKeys().get("name").getValue());
    }

    @Test
    public void createReleaseTaskWithItsTemplateFromAVariableRunsAfterTheTemplateOfItsReleaseIsDeleted() throws Exception {
        Release child = releaseService.createTemplate(ReleaseBuilder.newRelease().withTitle("Variable child").withOwner("admin").build());
        StringVariable templateId = new StringVariable();
        templateId.setKey("tpl");
        // The template id is held in a variable of the parent, and the task's variable mapping
        // passes it on as ${tpl}.
        templateId.setValue(child.getId());
        Release parent = releaseService.createTemplate(ReleaseBuilder.newRelease().withTitle("Parent").withOwner("admin")
                .withVariables(Collections.<Variable>singletonList(templateId)).build());
        CreateReleaseTask createRelease = new CreateReleaseTask();
        createRelease.setTitle("Create");
        createRelease.setTemplateId(child.getId());
        createRelease.setNewReleaseTitle("Variable child 1");
        createRelease.getVariableMapping().put("templateId", "${tpl}");
        actorService.createTask(parent.getPhases().get(0).getId(), createRelease);
        Release release = releaseService.createFromTemplate(parent.getId(), ReleaseBuilder.newRelease().withTitle("From parent").withOwner("admin")
                .withScriptUsername("admin").withScriptUserPassword("admin").build());
        // The parent template is deleted before the release is started, so the task must run
        // without its template being present.
        actorService.deleteTemplate(parent.getId());

        actorService.startRelease(release.getId(), User.AUTHENTICATED_USER);

        // The task is taken from the release object returned at creation. Only its id is used for
        // polling.
        waitFor(release.getPhases().get(0).getTasks().get(0), TaskStatus.COMPLETED);
    }

    private static Task runScript(String script, TaskStatus expectedStatus) throws InterruptedException {
        return run(script(script), expectedStatus);
    }

    private static ScriptTask script(String script) {
        ScriptTask scriptTask = new ScriptTask();
        scriptTask.setTitle("Script");
        scriptTask.setScript(script);
        return scriptTask;
    }

    /**
     * Starts the task in a new release, then waits until it reaches the expected status.
     */
    private static Task run(Task task, TaskStatus expectedStatus) throws InterruptedException {
        return waitFor(start(task), expectedStatus);
    }

    /** Starts a release of the task, with the release variable name = world; gives the task as created. */
    private static Task start(Task task) {
        StringVariable name = new StringVariable();
        name.setKey("name");
        name.setValue("world");
        Release release = releaseService.createWithoutTemplate(ReleaseBuilder.newRelease().withTitle("Automated").withOwner("admin")
                .withScriptUsername("admin").withScriptUserPassword("admin")
                .withVariables(Collections.<Variable>singletonList(name)).build(), null);
        // The returned task carries the id assigned at creation but no later status, so callers
        // read the current state through waitFor.
        Task created = actorService.createTask(release.getPhases().get(0).getId(), task);
        actorService.startRelease(release.getId(), User.AUTHENTICATED_USER);
        return created;
    }

    /**
     * Derives the release id from the task id and re-reads the whole release every 100 ms until
     * the status matches or 60 seconds pass. The assert after the loop turns a timeout into a
     * failure that shows the status last seen. The result is a fresh copy from the repository, so
     * it reflects what was persisted.
     */
    private static Task waitFor(Task task, TaskStatus expectedStatus) throws InterruptedException {
        String releaseId = Ids.releaseIdFrom(task.getId());
        long deadline = System.currentTimeMillis() + 60000;
        while (statusOf(releaseId, task.getId()) != expectedStatus && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertEquals(expectedStatus, statusOf(releaseId, task.getId()));
        return releaseRepository.findById(releaseId).getTask(task.getId());
    }

    /**
     * Loads the full release on each call just to read one task's status.
     */
    private static TaskStatus statusOf(String releaseId, String taskId) {
        return releaseRepository.findById(releaseId).getTask(taskId).getStatus();
    }

    /**
     * Joins the texts of all comments with newlines, so a match on two adjacent lines holds
     * whether they sit in one comment or in consecutive ones.
     */
    private static String comments(Task task) {
        return task.getComments().stream().map(Comment::getText).collect(Collectors.joining("\n"));
    }
}

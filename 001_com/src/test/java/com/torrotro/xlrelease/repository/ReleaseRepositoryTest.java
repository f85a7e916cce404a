/*
 * Exercises the JDBC release repository on H2 databases. It covers a full read-back of a release
 * with nested items, reads while another thread writes, search filtering, a restart on a file
 * database, and attachment content across copy and delete. Each test calls start to open its own
 * database and schema and keeps the pool in a field, so the @After method disposes of it.
 */
package com.torrotro.xlrelease.repository;

import com.torrotro.xlplatform.upgrade.RepositoryVersionService;
import com.torrotro.deployit.server.api.upgrade.Version;
import com.google.common.io.ByteStreams;
import com.torrotro.deployit.io.StreamWrappingOverthereFile;
import com.torrotro.xlrelease.PlanItems;
import com.torrotro.xlrelease.domain.Attachment;
import com.torrotro.xlrelease.domain.Comment;
import com.torrotro.xlrelease.domain.Dependency;
import com.torrotro.xlrelease.domain.GateTask;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.h2.jdbcx.JdbcConnectionPool;
import org.junit.After;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

public class ReleaseRepositoryTest {

    private JdbcConnectionPool dataSource;

    @After
    public void closeDatabase() {
        dataSource.dispose();
    }

    /**
     * Opens a pool for the URL, prepares the schema through TestDatabase and returns a repository
     * over it. The pool is stored so closeDatabase can dispose of it.
     */
    private ReleaseRepository start(String url) {
        dataSource = JdbcConnectionPool.create(url, "sa", "");
        JdbcTemplate jdbcTemplate = TestDatabase.start(dataSource);
        return new ReleaseRepository(jdbcTemplate, new ConfigurationRepository(jdbcTemplate));
    }

    private static Release release(String id, String title, ReleaseStatus status) {
        Release release = PlanItems.release(id, title);
        release.setStatus(status);
        return release;
    }

    @Test
    public void releaseWithPhasesTasksCommentsAndDependencyReadsBackEqualAndDetached() {
        ReleaseRepository repository = start("jdbc:h2:mem:roundtrip");
        // The target release is stored first, so the dependency created below can refer to a
        // release that already exists.
        Release target = repository.create(release("Applications/Release2", "Target", ReleaseStatus.PLANNED), null);

        String releaseId = "Applications/Release1";
        Task task = PlanItems.task(releaseId + "/Phase1/Task1", "Deploy");
        GateTask gate = new GateTask();
        gate.setId(releaseId + "/Phase1/Task2");
        gate.setTitle("Wait for target");
        Phase phase = PlanItems.phase(releaseId + "/Phase1", "Build", task, gate);
        Release release = PlanItems.release(releaseId, "Main", phase);
        release.setStatus(ReleaseStatus.PLANNED);
        Comment comment = new Comment("Started by hand");
        comment.setId(task.getId() + "/Comment1");
        task.getComments().add(comment);
        Dependency dependency = new Dependency();
        dependency.setId(gate.getId() + "/Dependency1");
        dependency.setGateTask(gate);
        dependency.setTarget(target);
        gate.getDependencies().add(dependency);

        repository.create(release, null);
        Release read = repository.findById(releaseId);

        // Equality is checked through the JSON form of both objects, which covers phases, tasks,
        // comments and the dependency in one comparison.
        assertEquals(repository.toJson(release), repository.toJson(read));
        // Each findById returns a new object, so reads never share state.
        assertNotSame(read, repository.findById(releaseId));
        assertEquals("Started by hand", read.getTask(task.getId()).getComments().get(0).getText());
        assertEquals(target.getId(), ((GateTask) read.getTask(gate.getId())).getDependencies().get(0).getTarget().getId());

        // Changing a read copy without saving must not change what is stored, whether it is read
        // through the release repository or the task repository.
        read.getTask(task.getId()).setTitle("Changed but not saved");
        assertEquals("Deploy", repository.findById(releaseId).getTask(task.getId()).getTitle());
        assertEquals("Deploy", new TaskRepository(repository).findById(task.getId()).getTitle());
    }

    @Test
    public void releaseReadWhileAnotherThreadSavesItReadsWhole() throws Exception {
        ReleaseRepository repository = start("jdbc:h2:mem:concurrent");
        Release release = repository.create(release("Applications/Release1", "Saved", ReleaseStatus.IN_PROGRESS), null);
        // 2000 repeats of a seven-character word make a description of 14000 characters, so each
        // save writes a large row.
        release.setDescription("output ".repeat(2000));
        AtomicBoolean reading = new AtomicBoolean(true);
        // The writer saves the same release in a loop until the reader sets the flag to false.
        Thread writer = new Thread(() -> {
            while (reading.get()) {
                repository.update(release, release);
            }
        });
        writer.start();
        try {
            // For two seconds, each read must return the whole release with its title, even while
            // writes are in progress.
            for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; ) {
                assertEquals("Saved", repository.findById("Applications/Release1").getTitle());
            }
        } finally {
            // The writer is stopped and joined before the test ends, so it does not keep writing
            // after the pool is disposed.
            reading.set(false);
            writer.join();
        }
    }

    @Test
    public void searchFindsOnlyReleasesOfTheFolderStatusAndTitle() {
        ReleaseRepository repository = start("jdbc:h2:mem:search");
        repository.create(release("Applications/Folder1/Release1", "Nightly", ReleaseStatus.IN_PROGRESS), null);
        repository.create(release("Applications/Folder1/Release2", "Nightly", ReleaseStatus.COMPLETED), null);
        repository.create(release("Applications/Folder1/Release3", "Weekly", ReleaseStatus.IN_PROGRESS), null);
        repository.create(release("Applications/Folder2/Release4", "Nightly", ReleaseStatus.IN_PROGRESS), null);

        // The four releases differ in folder, status or title, and only Release1 matches all three
        // filters.
        List<Release> found = repository.search(new ReleaseSearchByParams(new Page(0, 10, 1), ReleaseSearchByParams.byParent("Applications/Folder1"),
                new ReleaseStatus[]{ReleaseStatus.IN_PROGRESS}, "Nightly", null, false));

        assertEquals(List.of("Applications/Folder1/Release1"), found.stream().map(Release::getId).collect(Collectors.toList()));
    }

    @Test
    public void secondStartOnTheSameDatabaseKeepsTheDataAndAppliesNoChangelogTwice() throws Exception {
        File folder = Files.createTempDirectory("repository").toFile();
        // A file database is used, unlike the other tests, so its data survives disposing the pool
        // and reopening it.
        String url = "jdbc:h2:" + folder.getAbsolutePath() + "/xl-release";
        ReleaseRepository repository = start(url);
        repository.create(release("Applications/Release1", "Kept", ReleaseStatus.PLANNED), null);
        new RepositoryVersionService(new JdbcTemplate(dataSource)).storeVersionOfComponent(Version.valueOf("xl-release", "1.0.0"));
        // The count of applied changesets is taken before the restart and compared after it.
        int changeSets = new JdbcTemplate(dataSource).queryForObject("SELECT COUNT(*) FROM DATABASECHANGELOG", Integer.class);
        dataSource.dispose();

        // Starting again on the same file must keep the stored release and version and must add no
        // changeset rows.
        repository = start(url);

        assertEquals("Kept", repository.findById("Applications/Release1").getTitle());
        assertEquals("1.0.0", new RepositoryVersionService(new JdbcTemplate(dataSource)).readVersionOfComponent("xl-release").getVersion());
        assertEquals(changeSets, (int) new JdbcTemplate(dataSource).queryForObject("SELECT COUNT(*) FROM DATABASECHANGELOG", Integer.class));
    }

    @Test
    public void attachmentContentIsStoredAndGoesWithACopyOfTheReleaseButNotWithADeletedOne() throws Exception {
        ReleaseRepository repository = start("jdbc:h2:mem:attachments");
        AttachmentRepository attachments = new AttachmentRepository(new JdbcTemplate(dataSource), repository);
        Release template = repository.create(release("Applications/Release1", "Template", ReleaseStatus.TEMPLATE), null);
        Attachment attachment = new Attachment(new StreamWrappingOverthereFile("notes.txt", new ByteArrayInputStream("hello".getBytes(UTF_8))), "text/plain");
        attachment.setId("Applications/Release1/Attachment1");
        template.getAttachments().add(attachment);
        // The attachment content is stored through the attachment repository, separately from the
        // release row.
        attachments.create(template, attachment);

        Release copy = repository.findById("Applications/Release1");
        // The release read back is given a new id and stored as a second release, and then the
        // original is deleted.
        CiHelper.rewriteWithNewId(copy, "Applications/Release2");
        repository.create(copy, null);
        repository.delete("Applications/Release1");

        // The content is still readable under the copy's attachment id, and exactly one artifact
        // row remains after the delete.
        assertEquals("hello", new String(ByteStreams.toByteArray(attachments.findById("Applications/Release2/Attachment1").getFile().getInputStream()), UTF_8));
        assertEquals(1, (int) new JdbcTemplate(dataSource).queryForObject("SELECT COUNT(*) FROM XLR_ARTIFACTS", Integer.class));
    }
}

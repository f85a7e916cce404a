/*
 * Exercises release archiving against a database built by TestDatabase. Setup stores an
 * ArchivingSettings item with default values under its fixed id and sets the pause between
 * releases to zero. The repository and the service are wired over one JdbcTemplate. Releases are
 * created with a status and an end date a given number of milliseconds ago. The tests check which
 * releases a run moves, that archived releases are still found through the service, and how
 * dependencies on them resolve.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.xlrelease.PlanItems;
import com.torrotro.xlrelease.config.ArchivingSettingsManager;
import com.torrotro.xlrelease.domain.Dependency;
import com.torrotro.xlrelease.domain.GateTask;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.configuration.ArchivingSettings;
import com.torrotro.xlrelease.domain.tasks.gate.TargetIdResolutionFailedException;
import com.torrotro.xlrelease.repository.ConfigurationRepository;
import com.torrotro.xlrelease.repository.DependencyTargetResolver;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.repository.TestDatabase;
import com.torrotro.deployit.plugin.api.reflect.Type;

import java.util.Date;

import org.h2.jdbcx.JdbcConnectionPool;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ArchivingServiceTest {

    /**
     * 24 × 3,600,000 = 86,400,000 ms; the long literal keeps 40 * DAY = 3,456,000,000 from
     * overflowing int, whose maximum is 2,147,483,647.
     */
    private static final long DAY = 24 * 3_600_000L;

    private JdbcConnectionPool dataSource;
    private ReleaseRepository releaseRepository;
    private ArchivingService archivingService;

    @Before
    public void startDatabase() {
        dataSource = JdbcConnectionPool.create("jdbc:h2:mem:archiving", "sa", "");
        JdbcTemplate jdbcTemplate = TestDatabase.start(dataSource);
        ConfigurationRepository configurations = new ConfigurationRepository(jdbcTemplate);
        // The settings item is created from the type's descriptor under the fixed id before the
        // manager is built on the same repository.
        configurations.create(Type.valueOf(ArchivingSettings.class).getDescriptor().newInstance(ArchivingSettings.ARCHIVING_SETTINGS_ID));
        ArchivingSettingsManager settings = new ArchivingSettingsManager(configurations);
        // A zero pause keeps one run from sleeping between the releases it archives.
        settings.setSleepSecondsBetweenReleases(0);
        releaseRepository = new ReleaseRepository(jdbcTemplate, configurations);
        archivingService = new ArchivingService(jdbcTemplate, releaseRepository, settings);
    }

    @After
    public void closeDatabase() {
        dataSource.dispose();
    }

    private Release finished(String id, ReleaseStatus status, long endedMillisAgo) {
        Release release = PlanItems.release(id, id);
        release.setStatus(status);
        // The end date is set as a property, relative to the current clock, so ages are measured
        // from when the test runs.
        release.setProperty("endDate", new Date(System.currentTimeMillis() - endedMillisAgo));
        return releaseRepository.create(release, null);
    }

    @Test
    public void archivingRunMovesOnlyReleasesThatEndedLongerAgoThanTheSettingsAndTheirDependentsSeeThemDone() {
        // Only Release1 is completed and old; Release2 ended one day ago, and Release3 is old but
        // still in progress, so both are expected to stay.
        Release old = finished("Applications/Release1", ReleaseStatus.COMPLETED, 40 * DAY);
        finished("Applications/Release2", ReleaseStatus.COMPLETED, DAY);
        finished("Applications/Release3", ReleaseStatus.IN_PROGRESS, 40 * DAY);
        // Release4 is in progress and has a gate whose single dependency targets Release1, so
        // archiving Release1 is expected to mark that dependency.
        GateTask gate = new GateTask();
        gate.setId("Applications/Release4/Phase1/Task1");
        Release dependent = PlanItems.release("Applications/Release4", "Waits", PlanItems.phase("Applications/Release4/Phase1", null, gate));
        dependent.setStatus(ReleaseStatus.IN_PROGRESS);
        Dependency dependency = new Dependency();
        dependency.setId(gate.getId() + "/Dependency1");
        dependency.setGateTask(gate);
        dependency.setTarget(old);
        gate.getDependencies().add(dependency);
        releaseRepository.create(dependent, null);

        archivingService.archiveFinishedReleases();

        assertFalse(releaseRepository.exists("Applications/Release1"));
        assertTrue(archivingService.exists("Applications/Release1"));
        assertTrue(archivingService.getRelease("Applications/Release1").isArchived());
        assertTrue(releaseRepository.exists("Applications/Release2"));
        assertTrue(releaseRepository.exists("Applications/Release3"));
        // Reloaded from the repository, so the done and archived flags are checked as stored, not
        // on the in-memory gate.
        Dependency archived = ((GateTask) releaseRepository.findById("Applications/Release4").getTask(gate.getId())).getDependencies().get(0);
        assertTrue(archived.isDone());
        assertTrue(archived.isArchived());
    }

    @Test
    public void dependencyOnAnArchivedReleaseResolvesAsArchivedAndOnAMissingOneFails() {
        // Archived directly rather than by a run; the resolver is then expected to find the
        // aborted release only among the archived ones.
        archivingService.archive(finished("Applications/Release1", ReleaseStatus.ABORTED, DAY));
        DependencyTargetResolver resolver = new DependencyTargetResolver(releaseRepository, archivingService);
        Dependency dependency = new Dependency();
        dependency.setTargetId("Applications/Release1");

        // The resolver is given both the live repository and the archiving service, so a target
        // missing from the first is looked up in the second.
        resolver.resolveTarget(dependency);

        assertTrue(dependency.isArchived() && dependency.isDone());
        dependency.setTargetId("Applications/Release9");
        // An id in neither place must fail with TargetIdResolutionFailedException, whose message
        // names the missing id.
        try {
            resolver.resolveTarget(dependency);
            throw new AssertionError("A missing target was resolved");
        } catch (TargetIdResolutionFailedException expected) {
            assertTrue(expected.getMessage().contains("Applications/Release9"));
        }
    }
}

/*
 * Moves finished releases out of XLR_RELEASES into XLR_ARCHIVED_RELEASES and answers lookups on
 * what has been archived. A scheduler started after construction runs archiveFinishedReleases on a
 * cron schedule read from the settings. Before each release is archived, the other releases that
 * depend on it are rewritten; then its JSON is inserted into the archive and its live row deleted
 * in one transaction. Lookups reduce any item id to its release id, parse the stored JSON through
 * the release repository and give the attachments back their stored files.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.config.ArchivingSettingsManager;
import com.torrotro.xlrelease.configuration.ArchivingSettings;
import com.torrotro.xlrelease.domain.Attachment;
import com.torrotro.xlrelease.domain.Dependency;
import com.torrotro.xlrelease.domain.GateTask;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.ReleaseRepository;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;

import static com.google.common.base.Preconditions.checkArgument;
import static com.torrotro.xlrelease.domain.status.ReleaseStatus.ABORTED;
import static com.torrotro.xlrelease.domain.status.ReleaseStatus.COMPLETED;

/**
 * The archive of finished releases: a scheduled run moves the releases that finished longer ago than the archiving
 * settings say out of the repository into the archive, where they stay readable with their attachments.
 */
@Service
public class ArchivingService {

    private final JdbcTemplate jdbcTemplate;
    private final ReleaseRepository releaseRepository;
    private final ArchivingSettingsManager settings;
    /**
     * This scheduler belongs to this service alone; scheduleArchiving initialises it before
     * scheduling, and stopArchiving shuts it down.
     */
    private final ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();

    @Autowired
    public ArchivingService(JdbcTemplate jdbcTemplate, ReleaseRepository releaseRepository, ArchivingSettingsManager settings) {
        this.jdbcTemplate = jdbcTemplate;
        this.releaseRepository = releaseRepository;
        this.settings = settings;
    }

    @PostConstruct
    public void scheduleArchiving() {
        scheduler.setThreadNamePrefix("archiving-");
        scheduler.initialize();
        // The trigger reads the schedule again for each next run, so a changed cron expression
        // takes effect without rescheduling.
        scheduler.schedule(this::archiveFinishedReleases, context -> new CronTrigger(archivingSchedule()).nextExecutionTime(context));
    }

    @PreDestroy
    public void stopArchiving() {
        scheduler.shutdown();
    }

    /**
     * Whether the release of the item is archived.
     */
    public boolean exists(String id) {
        // An id of any item inside a release works, since it is reduced to its release id first.
        return count("id", Ids.releaseIdFrom(id)) > 0;
    }

    public boolean existsByName(String title) {
        return count("title", title) > 0;
    }

    public Release getRelease(String releaseId) {
        List<Release> releases = jdbcTemplate.query("SELECT content FROM XLR_ARCHIVED_RELEASES WHERE id = ?", (rs, row) -> {
            Release release = releaseRepository.fromJson(rs.getString(1));
            // The archive row holds only the release JSON, so each attachment gets its file back
            // from the repository's stored copy.
            release.getAttachments().forEach(attachment -> attachment.setFile(releaseRepository.storedFile(attachment)));
            return release;
        }, Ids.releaseIdFrom(releaseId));
        if (releases.isEmpty()) {
            throw new NotFoundException("Archived release [%s] not found", releaseId);
        }
        return releases.get(0);
    }

    public String getReleaseTitle(String releaseId) {
        return getRelease(releaseId).getTitle();
    }

    public Task getTask(String taskId) {
        // The whole archived release is loaded and the task found inside it; a null from planItem
        // becomes a NotFoundException.
        Task task = (Task) ReleaseRepository.planItem(getRelease(taskId), taskId);
        if (task == null) {
            throw new NotFoundException("Archived task [%s] not found", taskId);
        }
        return task;
    }

    public boolean attachmentExists(String attachmentId) {
        // exists is checked first so that an id that is not archived gives false, not the
        // NotFoundException of getRelease.
        return exists(attachmentId) && getRelease(attachmentId).getAttachments().stream().anyMatch(a -> attachmentId.equals(a.getId()));
    }

    public Attachment getAttachment(String attachmentId) {
        return getRelease(attachmentId).getAttachments().stream().filter(a -> attachmentId.equals(a.getId())).findFirst()
                .orElseThrow(() -> new NotFoundException("Archived attachment [%s] not found", attachmentId));
    }

    /**
     * At most limitNumber tags of the archived releases, in alphabetical order.
     */
    public Set<String> getAllTags(int limitNumber) {
        Set<String> tags = new TreeSet<>();
        // Rows with no tags hold "" and are skipped. The TreeSet removes duplicates across
        // releases and sorts, and the LinkedHashSet keeps that order after the limit: rows "b,a"
        // and "a,c" with limitNumber 2 give {a, b}.
        jdbcTemplate.queryForList("SELECT tags FROM XLR_ARCHIVED_RELEASES WHERE tags <> ''", String.class)
                .forEach(csv -> tags.addAll(Arrays.asList(csv.split(","))));
        return tags.stream().limit(limitNumber).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    public void checkNotArchived(String ciId) {
        // checkArgument throws IllegalArgumentException with the release id in the message.
        checkArgument(!exists(ciId), "Release [%s] is archived and cannot be changed", Ids.releaseIdFrom(ciId));
    }

    /**
     * Turns the dependencies of other releases on the release, its phases or tasks into archived ones, which keep
     * the id and title of their target and count as done.
     */
    public void archiveAllIncomingDependencies(String releaseId) {
        // The LIKE finds every live release whose JSON text mentions the id, leaving out the
        // release itself; the loop below keeps only dependencies whose target lies inside this
        // release, so text-only matches change nothing.
        List<String> dependentIds = jdbcTemplate.queryForList("SELECT id FROM XLR_RELEASES WHERE content LIKE ? AND id <> ?", String.class,
                "%" + releaseId + "%", releaseId);
        for (String dependentId : dependentIds) {
            Release dependent = releaseRepository.findById(dependentId);
            boolean changed = false;
            for (Task task : dependent.getAllTasks()) {
                if (task instanceof GateTask) {
                    for (Dependency dependency : ((GateTask) task).getDependencies()) {
                        // A resolved target gives its id; otherwise the stored target id is used.
                        String targetId = dependency.hasResolvedTarget() ? dependency.getTarget().getId() : dependency.getTargetId();
                        if (targetId != null && releaseId.equals(Ids.releaseIdFrom(targetId))) {
                            dependency.setArchivedTargetId(targetId);
                            // Without a resolved target the title falls back to the target id.
                            dependency.setArchivedTargetTitle(dependency.hasResolvedTarget() ? dependency.getTarget().getTitle() : targetId);
                            dependency.setTarget(null);
                            dependency.setTargetId(null);
                            changed = true;
                        }
                    }
                }
            }
            if (changed) {
                // Only releases whose dependencies changed are saved again.
                releaseRepository.update(null, dependent);
            }
        }
    }

    /**
     * Moves the release into the archive; the content of its attachments stays where it is.
     */
    public void archive(Release release) {
        // Dependencies are rewritten first and outside the transaction below, while the release is
        // still in XLR_RELEASES.
        archiveAllIncomingDependencies(release.getId());
        // Set before serialising, so the archived JSON carries the flag.
        release.setArchived(true);
        String content = releaseRepository.toJson(release);
        // Insert and delete share one transaction: if either fails both roll back, so the release
        // is not left in both tables or in neither.
        new TransactionTemplate(new DataSourceTransactionManager(jdbcTemplate.getDataSource())).executeWithoutResult(status -> {
            jdbcTemplate.update("INSERT INTO XLR_ARCHIVED_RELEASES (id, title, tags, content) VALUES (?, ?, ?, ?)", release.getId(), release.getTitle(),
                    release.getTags() == null ? "" : String.join(",", release.getTags()), content);
            jdbcTemplate.update("DELETE FROM XLR_RELEASES WHERE id = ?", release.getId());
        });
        logger.info("Archived release {}", release.getId());
    }

    /**
     * One scheduled run: archives the completed and aborted releases that ended longer ago than the release age of
     * the settings (in hours), reading them a search page at a time, until the run has taken its allowed time.
     */
    public void archiveFinishedReleases() {
        if (!settings.getEnabled()) {
            return;
        }
        try {
            // Example: with 60 seconds per run the deadline is now plus 60000 ms; a release age of
            // 720 hours puts endedBefore 30 days back.
            long deadline = System.currentTimeMillis() + settings.getMaxSecondsPerRun() * 1000L;
            Date endedBefore = new Date(System.currentTimeMillis() - settings.getReleaseAgeToDeleteFromJcr() * 3_600_000L);
            int kept = 0;
            while (true) {
                // Archived rows are deleted, so later pages only need to skip the kept ones: with
                // page size 10, if 3 are kept and 7 archived, the next query uses OFFSET 3 and the
                // first three rows by ci_uid are again the kept ones.
                List<String> ids = jdbcTemplate.queryForList("SELECT id FROM XLR_RELEASES WHERE status IN (?, ?) ORDER BY ci_uid LIMIT ? OFFSET ?",
                        String.class, COMPLETED.name(), ABORTED.name(), settings.getSearchPageSize(), kept);
                if (ids.isEmpty()) {
                    return;
                }
                for (String id : ids) {
                    // The deadline is checked before each release, so a run can overrun it by one
                    // archive and its sleep.
                    if (System.currentTimeMillis() > deadline) {
                        return;
                    }
                    Release release = releaseRepository.findById(id);
                    // A release with no end date, or one that ended too recently, is kept and
                    // counted towards the offset.
                    if (release.getEndDate() != null && release.getEndDate().before(endedBefore)) {
                        archive(release);
                        // The pause follows only archived releases, not kept ones.
                        Thread.sleep(settings.getSleepSecondsBetweenReleases() * 1000L);
                    } else {
                        kept++;
                    }
                }
            }
        } catch (InterruptedException e) {
            // Restoring the interrupt flag ends the run and lets the scheduler's thread see the
            // interruption.
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            // Any other failure is logged and ends this run; the next scheduled run starts again
            // from the first page.
            logger.error("Archiving failed", e);
        }
    }

    /**
     * The schedule of the stored settings, or the default one while none can be read.
     */
    private String archivingSchedule() {
        try {
            // If the stored settings cannot be read, the default schedule of a new settings
            // instance is used, so scheduling still goes on.
            return settings.getArchivingJobCronSchedule();
        } catch (RuntimeException e) {
            return Type.valueOf(ArchivingSettings.class).getDescriptor().<ArchivingSettings>newInstance(ArchivingSettings.ARCHIVING_SETTINGS_ID)
                    .getArchivingJobCronSchedule();
        }
    }

    private int count(String column, String value) {
        // The column name is written into the SQL text and the value is bound as a parameter; the
        // callers here pass "id" or "title".
        return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM XLR_ARCHIVED_RELEASES WHERE " + column + " = ?", Integer.class, value);
    }

    private static final Logger logger = LoggerFactory.getLogger(ArchivingService.class);
}

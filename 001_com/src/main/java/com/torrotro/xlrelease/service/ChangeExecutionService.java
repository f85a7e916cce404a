/*
 * Applies a Changes batch in a fixed order. It gathers the releases of the updated items and of
 * the tasks with script output logs, links each log to its task as an attachment and saves each
 * gathered release once. Only then are attachment events published, new attachments stored and
 * comments created; last, task backups are removed for the saved releases that are done.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.deployit.io.StreamWrappingOverthereFile;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlrelease.domain.Attachment;
import com.torrotro.xlrelease.domain.Changes;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.PythonScript;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.events.AttachmentCreatedEvent;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.user.User;

import java.io.ByteArrayInputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Saves what a change of releases amounts to: the releases of the changed items, the script
 * output logs and attachments of their tasks, and the comments.
 */
@Service
public class ChangeExecutionService {
    /**
     * The file name that each linked script output log attachment gets.
     */
    static final String SCRIPT_OUTPUT_LOG = "script_output.log";

    private final ReleaseRepository releaseRepository;
    private final CommentService commentService;
    private final AttachmentService attachmentService;
    private final TaskBackup taskBackup;
    private final XLReleaseEventBus eventBus;

    @Autowired
    public ChangeExecutionService(ReleaseRepository releaseRepository, CommentService commentService, AttachmentService attachmentService,
                                  TaskBackup taskBackup, XLReleaseEventBus eventBus) {
        this.releaseRepository = releaseRepository;
        this.commentService = commentService;
        this.attachmentService = attachmentService;
        this.taskBackup = taskBackup;
        this.eventBus = eventBus;
    }

    /** Comments without a user of their own are written by the given user. */
    public void applyChanges(Changes changes, User user) {
        // Keyed by release id so that a release is saved once however many of its items changed,
        // in the order it was first met.
        Map<String, Release> releases = new LinkedHashMap<>();
        changes.getUpdatedItems().forEach(item -> addRelease(releases, releaseOf(item)));
        changes.getScriptOutputLogs().forEach((task, artifactId) -> {
            // Linking comes before the save below, so the saved release already holds the log
            // attachment.
            linkScriptOutputLog(task, artifactId);
            addRelease(releases, task.getRelease());
        });
        releases.values().forEach(release -> releaseRepository.update(null, release));

        changes.getScriptOutputLogs().forEach((task, artifactId) ->
                eventBus.publish(new AttachmentCreatedEvent(task.getId(), attachmentOf(task, artifactId))));
        changes.getAttachments().forEach(attachment -> attachmentService.attach(attachment.getTask().getRelease(), attachment.getTask(),
                attachment.getFileName(), attachment.getContentType(), new ByteArrayInputStream(attachment.getContent())));
        changes.getCommentsByTask().forEach((task, userAndText) -> commentService.create(task, userAndText._2(),
                userAndText._1() != null ? userAndText._1() : user != null ? user : User.SYSTEM, false));

        // Only releases saved in this batch are checked, so done releases untouched by it keep
        // their backups.
        releases.values().stream().filter(Release::isDone).forEach(release -> taskBackup.removeBackups(release.getId()));
    }

    /** The log is stored already; the task gets it as an attachment. */
    private void linkScriptOutputLog(Task task, String artifactId) {
        Release release = task.getRelease();
        // The content stream is empty: the attachment records only the name, the content type and,
        // through its id, the artifact that holds the log.
        Attachment attachment = new Attachment(new StreamWrappingOverthereFile(SCRIPT_OUTPUT_LOG, new ByteArrayInputStream(new byte[0])), "text/plain");
        attachment.setId(artifactId);
        attachment.setRelease(release);
        release.getAttachments().add(attachment);
        task.getAttachments().add(attachment);
    }

    private static Attachment attachmentOf(Task task, String artifactId) {
        return task.getAttachments().stream().filter(attachment -> artifactId.equals(attachment.getId())).findFirst().orElse(null);
    }

    private static void addRelease(Map<String, Release> releases, Release release) {
        if (release != null) {
            // putIfAbsent keeps the first instance met for an id, and that instance is the one
            // saved.
            releases.putIfAbsent(release.getId(), release);
        }
    }

    /**
     * Gives null for a PythonScript without a custom script task and for any other kind of item;
     * addRelease then skips it.
     */
    private static Release releaseOf(ConfigurationItem item) {
        if (item instanceof Release) {
            return (Release) item;
        } else if (item instanceof Phase) {
            return ((Phase) item).getRelease();
        } else if (item instanceof Task) {
            return ((Task) item).getRelease();
        } else if (item instanceof PythonScript && ((PythonScript) item).getCustomScriptTask() != null) {
            return ((PythonScript) item).getCustomScriptTask().getRelease();
        }
        return null;
    }
}

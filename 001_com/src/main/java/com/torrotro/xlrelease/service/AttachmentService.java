/*
 * Creates, looks up and deletes attachments that belong to a release or to one of its tasks. Each
 * change is saved through AttachmentRepository and announced on the event bus. An upload by CI id
 * first resolves the owning release and, for a task id, the task. It then goes through
 * attachToRelease, which wraps the stream in an AttachmentSizeLimiter set to the configured upload
 * maximum, assigns an id under the release and links the attachment to the release in memory.
 * After that it is persisted under the task or the release. Lookups fall back to the archive when
 * the live repository throws NotFoundException.
 */
package com.torrotro.xlrelease.service;

import com.codahale.metrics.annotation.Timed;
import com.google.common.base.Preconditions;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.io.StreamWrappingOverthereFile;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.domain.Attachment;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.events.AttachmentCreatedEvent;
import com.torrotro.xlrelease.domain.events.AttachmentDeletedEvent;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.exception.LogFriendlyNotFoundException;
import com.torrotro.xlrelease.repository.AttachmentRepository;
import com.torrotro.xlrelease.repository.AttachmentSizeLimiter;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.ReleaseRepository;

import java.io.InputStream;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.TransientDataAccessResourceException;
import org.springframework.stereotype.Service;

@Service
public class AttachmentService {
    private static final Logger logger = LoggerFactory.getLogger(AttachmentService.class);

    private AttachmentRepository attachmentRepository;
    private ReleaseRepository releaseRepository;
    private ArchivingService archivingService;
    private CiIdService ciIdService;
    private XLReleaseEventBus eventBus;

    @Autowired
    public AttachmentService(AttachmentRepository attachmentRepository,
                             ReleaseRepository releaseRepository,
                             ArchivingService archivingService,
                             CiIdService ciIdService,
                             XLReleaseEventBus eventBus) {
        this.attachmentRepository = attachmentRepository;
        this.releaseRepository = releaseRepository;
        this.archivingService = archivingService;
        this.ciIdService = ciIdService;
        this.eventBus = eventBus;
    }

    @Timed
    public Attachment findById(String attachmentId) {
        return attachmentRepository.findById(attachmentId);
    }

    /**
     * Tries the live repository first; only when that throws NotFoundException is the archive
     * asked, and if the archive has no such id either, a LogFriendlyNotFoundException is thrown
     * with the original exception as its cause.
     */
    @Timed
    public Attachment findByIdIncludingArchived(String attachmentId) {
        try {
            return findById(attachmentId);
        } catch (NotFoundException e) {
            if(archivingService.attachmentExists(attachmentId)){
                return archivingService.getAttachment(attachmentId);
            }else{
                throw new LogFriendlyNotFoundException(String.format("Attachment [%s] does not exist in the repository or archive", attachmentId), e);
            }

        }
    }

    /**
     * The ciId may name a release or a task. Ids.releaseIdFrom gives the owning release in both
     * cases, and a task is looked up only when the id is not itself a release id. For a release id
     * the task stays null, so the attachment is stored on the release alone.
     */
    @Timed
    public Attachment attach(String ciId, String filename, String contentType, InputStream stream) {
        Release release = findReleaseById(Ids.releaseIdFrom(ciId));
        Task task = null;
        if(!Ids.isReleaseId(ciId)) {
            task = release.getTask(ciId);
        }
        return attach(release, task, filename, contentType, stream);
    }

    /**
     * The attachment is always added to the release's list by attachToRelease. With a task it is
     * also added to the task's list, and the created event then carries the task id instead of the
     * release id. The repository call chosen (with or without the task) matches that same null
     * check.
     */
    @Timed
    public Attachment attach(Release release, @Nullable Task task, String filename, String contentType, InputStream bytes) {
        Attachment attachment = attachToRelease(release, filename, contentType, bytes);
        String attachmentContainerId = release.getId();
        if(task != null) {
            task.getAttachments().add(attachment);
            attachmentContainerId = task.getId();
        }
        try {
            Attachment savedAttachment;
            if (null != task) {
                savedAttachment = attachmentRepository.create(release, task, attachment);
            } else {
                savedAttachment = attachmentRepository.create(release, attachment);
            }
            eventBus.publish(new AttachmentCreatedEvent(attachmentContainerId, savedAttachment));

            return savedAttachment;
        } catch (TransientDataAccessResourceException e) {
                logger.error(e.getMessage());
                // The cause's message, or the exception's own when it has no cause, is carried into
                // the RuntimeException, with the exception as its cause.
                throw new RuntimeException(e.getCause() == null ? e.getMessage() : e.getCause().getMessage(), e);
            }

    }

    /**
     * Builds and links the attachment in memory only; nothing is persisted here. The upload stream
     * is wrapped with the configured maximum upload size before it becomes the attachment's file.
     * The id is taken from ciIdService under the release id, and the release both gains the
     * attachment in its list and is set as the attachment's release.
     */
    public Attachment attachToRelease(Release release, String filename, String contentType, InputStream bytes) {

        AttachmentSizeLimiter limiter = new AttachmentSizeLimiter(XlrConfig.getInstance().server().upload().maxSize(), bytes);
        StreamWrappingOverthereFile file = new StreamWrappingOverthereFile(filename, limiter);
        Attachment attachment = new Attachment(file, contentType);

        String attachmentId = ciIdService.getUniqueId(Type.valueOf(Attachment.class), release.getId());
        attachment.setId(attachmentId);

        attachment.getExportFilename(); // to ensure export filename is set

        release.getAttachments().add(attachment);
        attachment.setRelease(release);

        return attachment;
    }

    /**
     * Deleting from the release is refused while any task of that release still uses the
     * attachment. checkState then throws IllegalStateException naming those tasks, before the
     * attachment is loaded or deleted.
     */
    @Timed
    public void deleteAttachment(String releaseId, String attachmentId) {
        Release release = findReleaseById(releaseId);

        Set<Task> tasksUsingAttachment = release.getTasksUsingAttachment(attachmentId);
        Preconditions.checkState(tasksUsingAttachment.isEmpty(), "Attachment '%s' is used by tasks : %s", attachmentId, tasksUsingAttachment);

        Attachment attachment = findById(attachmentId);

        attachmentRepository.delete(release, attachment);

        eventBus.publish(new AttachmentDeletedEvent(releaseId, attachment));
    }

    /**
     * The checks run in this order: lock rules for the task, then the task must not be in
     * progress, then the release must report this task among those using the attachment. Only
     * after all three pass is anything deleted, and the event carries the task id.
     */
    @Timed
    public void deleteAttachmentFromTask(String releaseId, String taskId, String attachmentId) {
        Release release = findReleaseById(releaseId);
        Task task = release.getTask(taskId);

        LockedTaskOperationChecks.checkDeleteAttachment(task);
        Preconditions.checkState(!task.isInProgress(), "Can't delete an attachment from a running task.");

        Set<Task> tasksUsingAttachment = release.getTasksUsingAttachment(attachmentId);
        Preconditions.checkState(tasksUsingAttachment.contains(task),
                "Attachment '%s' found on release, but not found on task '%s'",
                attachmentId, taskId);

        // The attachment object is taken from the task's own list rather than the repository. An
        // id that passed the release-level check but is absent here still ends in
        // LogFriendlyNotFoundException.
        Attachment attachment = task.getAttachments().stream().filter(at -> attachmentId.equals(at.getId())).findFirst()
            .orElseThrow(() -> new LogFriendlyNotFoundException("Attachment [%s] not found", attachmentId));

        attachmentRepository.delete(task, attachment);

        eventBus.publish(new AttachmentDeletedEvent(taskId, attachment));
    }

    private Release findReleaseById(String releaseId) {
        return releaseRepository.findById(releaseId);
    }

    /**
     * Stores raw content as an attachment-typed entry keyed by the release's CI uid, with an id
     * generated under the release id. The content is size-limited like uploads. It is not added to
     * the release's attachment list and publishes no event; only the new id is returned.
     */
    public String insertArtifact(Release release, String artifactName, InputStream content) {
        String artifactId = ciIdService.getUniqueId(Type.valueOf(Attachment.class), release.getId());

        AttachmentSizeLimiter limitedContent = new AttachmentSizeLimiter(XlrConfig.getInstance().server().upload().maxSize(), content);

        attachmentRepository.insert(release.getCiUid(), artifactId, artifactName, limitedContent);

        return artifactId;
    }
}

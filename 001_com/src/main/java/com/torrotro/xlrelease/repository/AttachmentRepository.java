package com.torrotro.xlrelease.repository;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.xlrelease.domain.Attachment;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;

import java.io.InputStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Attachments: their metadata in the document of the release, their content in the artifacts table.
 */
@Repository
public class AttachmentRepository {

    private final JdbcTemplate jdbcTemplate;
    private final ReleaseRepository releaseRepository;

    @Autowired
    public AttachmentRepository(JdbcTemplate jdbcTemplate, ReleaseRepository releaseRepository) {
        this.jdbcTemplate = jdbcTemplate;
        this.releaseRepository = releaseRepository;
    }

    /**
     * The attachment, whose file gives its stored content.
     */
    public Attachment findById(String attachmentId) {
        return releaseRepository.findById(Ids.releaseIdFrom(attachmentId)).getAttachments().stream()
                .filter(a -> attachmentId.equals(a.getId())).findFirst()
                .orElseThrow(() -> new NotFoundException("Attachment [%s] not found", attachmentId));
    }

    /**
     * Stores the content of the attachment and the release to which the caller added it.
     */
    public Attachment create(Release release, Attachment attachment) {
        insert(release.getCiUid(), attachment.getId(), attachment.getFileName(), attachment.getFile().getInputStream());
        releaseRepository.update(null, release);
        return attachment;
    }

    public Attachment create(Release release, Task task, Attachment attachment) {
        return create(release, attachment);
    }

    public void delete(Release release, Attachment attachment) {
        release.getAttachments().removeIf(a -> attachment.getId().equals(a.getId()));
        jdbcTemplate.update("DELETE FROM XLR_ARTIFACTS WHERE id = ?", attachment.getId());
        releaseRepository.update(null, release);
    }

    public void delete(Task task, Attachment attachment) {
        task.getAttachments().removeIf(a -> attachment.getId().equals(a.getId()));
        delete(task.getRelease(), attachment);
    }

    /**
     * Stores content under the id; a content that cannot be read, such as one past the upload limit, is refused.
     */
    public void insert(Integer releaseCiUid, String artifactId, String name, InputStream content) {
        releaseRepository.storeContent(releaseCiUid, artifactId, name, content);
    }
}

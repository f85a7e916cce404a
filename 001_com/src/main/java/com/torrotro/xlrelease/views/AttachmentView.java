/*
 * Carries an attachment's id, file name and content type between the domain Attachment and JSON.
 * The copying constructor fills it from an Attachment, and Jackson uses the empty constructor and
 * the setters to read one back.
 */
package com.torrotro.xlrelease.views;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.torrotro.deployit.plumbing.id.DomainIdDeserializer;
import com.torrotro.deployit.plumbing.id.DomainIdSerializer;
import com.torrotro.xlrelease.domain.Attachment;

/**
 * An attachment by id, file name and content type; its content is downloaded apart.
 */
public class AttachmentView {
    /**
     * Jackson writes the id through DomainIdSerializer and reads it through DomainIdDeserializer,
     * while the field itself keeps the id as the Attachment gives it.
     */
    @JsonSerialize(using = DomainIdSerializer.class)
    @JsonDeserialize(using = DomainIdDeserializer.class)
    private String id;
    private String fileName;
    private String contentType;

    public AttachmentView() {
    }

    public AttachmentView(Attachment attachment) {
        this.id = attachment.getId();
        this.fileName = attachment.getFileName();
        this.contentType = attachment.getContentType();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
}

package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Attachment;

public class AttachmentDeletedEvent extends XLReleaseEvent {
    private final String containerId;
    private final Attachment attachment;

    public AttachmentDeletedEvent(String containerId, Attachment attachment) {
        this.containerId = containerId;
        this.attachment = attachment;
    }

    public String containerId() {
        return containerId;
    }

    public Attachment attachment() {
        return attachment;
    }
}

/*
 * A bus event type built from a container id and an attachment.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Attachment;

public class AttachmentDeletedEvent extends XLReleaseEvent {
    public AttachmentDeletedEvent(String containerId, Attachment attachment) {
    }
}

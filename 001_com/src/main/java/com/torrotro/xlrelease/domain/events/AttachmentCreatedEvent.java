/*
 * A bus event type whose constructor takes a container id and an attachment.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Attachment;

public class AttachmentCreatedEvent extends XLReleaseEvent {
    public AttachmentCreatedEvent(String containerId, Attachment attachment) {
    }
}

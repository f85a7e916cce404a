/*
 * Fills in a NotificationTask: the recipient sets, the subject and body, reply-to and from, the
 * sender credentials and the priority. It is reached through TaskBuilder.newNotificationTask,
 * because the constructor is package-private.
 */
package com.torrotro.xlrelease.builder;

import com.torrotro.xlrelease.domain.NotificationTask;
import com.torrotro.xlrelease.domain.notification.MailPriority;

import java.util.Set;

/**
 * Builds a task that sends a mail.
 */
public class NotificationTaskBuilder extends TaskBuilder<NotificationTask> {

    NotificationTaskBuilder() {
        super(new NotificationTask());
    }

    /**
     * The main recipients. Like cc and bcc, the set is stored as given.
     */
    public NotificationTaskBuilder withAddresses(Set<String> addresses) {
        task.setAddresses(addresses);
        return this;
    }

    public NotificationTaskBuilder withCc(Set<String> cc) {
        task.setCc(cc);
        return this;
    }

    public NotificationTaskBuilder withBcc(Set<String> bcc) {
        task.setBcc(bcc);
        return this;
    }

    public NotificationTaskBuilder withSubject(String subject) {
        task.setSubject(subject);
        return this;
    }

    public NotificationTaskBuilder withBody(String body) {
        task.setBody(body);
        return this;
    }

    public NotificationTaskBuilder withReplyTo(String replyTo) {
        task.setReplyTo(replyTo);
        return this;
    }

    public NotificationTaskBuilder withFrom(String from) {
        task.setFrom(from);
        return this;
    }

    /**
     * The username and password below are stored on the task as given, for the task's own mail
     * sending.
     */
    public NotificationTaskBuilder withSenderUsername(String senderUsername) {
        task.setSenderUsername(senderUsername);
        return this;
    }

    public NotificationTaskBuilder withSenderPassword(String senderPassword) {
        task.setSenderPassword(senderPassword);
        return this;
    }

    /**
     * Stored through setPriority on the task.
     */
    public NotificationTaskBuilder withMailPriority(MailPriority priority) {
        task.setPriority(priority);
        return this;
    }
}

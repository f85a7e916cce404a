/*
 * Holds the settings of a mail-sending task as plain properties: recipients in three sets,
 * subject, body, sender and reply-to addresses, the account to send with, and a priority. The
 * class only stores and returns these values; it does no sending itself.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xlrelease.domain.notification.MailPriority;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A mail to send: addresses, subject and body, with the sender's account.
 */
@Metadata(description = "A task that sends a mail.", label = "Notification")
public class NotificationTask extends Task {
    /**
     * A LinkedHashSet keeps recipients in the order they were added and drops an address given
     * twice; cc and bcc below follow the same rule.
     */
    @Property(required = false)
    private Set<String> addresses = new LinkedHashSet<>();
    @Property(required = false)
    private Set<String> cc = new LinkedHashSet<>();
    @Property(required = false)
    private Set<String> bcc = new LinkedHashSet<>();
    @Property(required = false)
    private String subject;
    /**
     * Declared as a large text property, unlike the single-line subject.
     */
    @Property(required = false, size = Property.Size.LARGE)
    private String body;
    @Property(required = false)
    private String from;
    @Property(required = false)
    private String replyTo;
    @Property(required = false)
    private String senderUsername;
    @Property(required = false, password = true)
    private String senderPassword;
    @Property(required = false)
    private MailPriority priority;

    public Set<String> getAddresses() {
        return addresses;
    }

    /**
     * Stores the caller's set itself, not a copy, so later changes to that set show in the task;
     * passing null leaves the field null instead of an empty set.
     */
    public void setAddresses(Set<String> addresses) {
        this.addresses = addresses;
    }

    public Set<String> getCc() {
        return cc;
    }

    public void setCc(Set<String> cc) {
        this.cc = cc;
    }

    public Set<String> getBcc() {
        return bcc;
    }

    public void setBcc(Set<String> bcc) {
        this.bcc = bcc;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getReplyTo() {
        return replyTo;
    }

    public void setReplyTo(String replyTo) {
        this.replyTo = replyTo;
    }

    public String getSenderUsername() {
        return senderUsername;
    }

    public void setSenderUsername(String senderUsername) {
        this.senderUsername = senderUsername;
    }

    public String getSenderPassword() {
        return senderPassword;
    }

    public void setSenderPassword(String senderPassword) {
        this.senderPassword = senderPassword;
    }

    /**
     * Null until set; unlike the recipient sets, this field has no default.
     */
    public MailPriority getPriority() {
        return priority;
    }

    public void setPriority(MailPriority priority) {
        this.priority = priority;
    }
}

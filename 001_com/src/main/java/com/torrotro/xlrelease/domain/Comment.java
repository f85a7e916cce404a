/*
 * A comment on a task with text, author, a last-written date and a creation date. Setting the text
 * stamps the last-written date with the current time, while the creation date changes only through
 * its own setter.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.Date;

/**
 * A comment on a task; a comment without author comes from the server.
 */
@Metadata(description = "A comment on a task.")
public class Comment extends BaseConfigurationItem {
    /**
     * Marked LARGE because comment text can be long.
     */
    @Property(required = false, size = Property.Size.LARGE)
    private String text;
    @Property(required = false)
    private String author;
    @Property(required = false)
    private Date date;
    @Property(required = false)
    private Date creationDate;

    public Comment() {
    }

    /**
     * Sets the text without stamping the date, unlike setText, so date stays null until set.
     */
    public Comment(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    /** Changing the text dates the comment anew. */
    public void setText(String text) {
        this.text = text;
        // Restamped on every call, even when the text does not change; creationDate is left alone,
        // so the two dates drift apart after an edit.
        this.date = new Date();
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    /** When the comment was last written. */
    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }
}

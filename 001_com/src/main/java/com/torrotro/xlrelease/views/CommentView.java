/*
 * Carries a comment's id, text, two dates and an author view. The view is built from a domain
 * Comment plus an author view that is supplied separately.
 */
package com.torrotro.xlrelease.views;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.torrotro.deployit.plumbing.id.DomainIdDeserializer;
import com.torrotro.deployit.plumbing.id.DomainIdSerializer;
import com.torrotro.xlrelease.domain.Comment;

import java.util.Date;

public class CommentView {

    /**
     * The id goes through DomainIdSerializer on output and DomainIdDeserializer on input instead
     * of being written verbatim.
     */
    @JsonSerialize(using = DomainIdSerializer.class)
    @JsonDeserialize(using = DomainIdDeserializer.class)
    protected String id;
    protected String text;
    protected Date date;
    protected Date creationDate;
    protected UserView author;

    /**
     * Leaves every field null; text is the only field with a setter.
     */
    public CommentView() {
    }

    /**
     * The author view comes from the caller and is not derived from the comment.
     */
    public CommentView(Comment comment, UserView author) {
        this.id = comment.getId();
        this.text = comment.getText();
        this.date = comment.getDate();
        this.creationDate = comment.getCreationDate();
        this.author = author;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Date getDate() {
        return date;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public UserView getAuthor() {
        return author;
    }

}

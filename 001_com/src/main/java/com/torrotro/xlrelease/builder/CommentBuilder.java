/*
 * Builds a Comment step by step and cuts its text to a set length when build is called.
 */
package com.torrotro.xlrelease.builder;

import com.torrotro.xlrelease.domain.Comment;

import java.util.Date;

/**
 * Builds comments; the text is cut to the limit given.
 */
public class CommentBuilder {
    private final Comment comment = new Comment();
    /**
     * Integer.MAX_VALUE means no cut unless withLimit lowers it.
     */
    private int limit = Integer.MAX_VALUE;

    public static CommentBuilder newComment() {
        return new CommentBuilder();
    }

    public CommentBuilder withId(String id) {
        comment.setId(id);
        return this;
    }

    public CommentBuilder withAuthor(String author) {
        comment.setAuthor(author);
        return this;
    }

    public CommentBuilder withCreationDate(Date creationDate) {
        comment.setCreationDate(creationDate);
        // Sets both the creation date and the date to the same value.
        comment.setDate(creationDate);
        return this;
    }

    public CommentBuilder withLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public Comment build() {
        // With limit 3, the text "abcdef" becomes "abc". A null text, or one no longer than the
        // limit, is left as it is.
        if (comment.getText() != null && comment.getText().length() > limit) {
            comment.setText(comment.getText().substring(0, limit));
        }
        return comment;
    }
}

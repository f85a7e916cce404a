/*
 * Turns a domain comment into a CommentView. The author is resolved through the shared
 * UserViewConverter, so the view gets a user object instead of a bare username; Spring supplies
 * that converter through the constructor.
 */
package com.torrotro.xlrelease.views.converters;

import com.torrotro.xlrelease.domain.Comment;
import com.torrotro.xlrelease.views.CommentView;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Shows a comment with its author's full name.
 */
@Component
public class CommentViewConverter {

    private final UserViewConverter userViewConverter;

    @Autowired
    public CommentViewConverter(UserViewConverter userViewConverter) {
        this.userViewConverter = userViewConverter;
    }

    public CommentView toFullView(Comment comment) {
        return new CommentView(comment, userViewConverter.toUserView(comment.getAuthor()));
    }
}

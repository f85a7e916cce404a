package com.torrotro.xlrelease.service;

import com.torrotro.xlrelease.domain.Comment;

/**
 * Keeps the text of a comment within the largest size of a comment of its task: a longer text is
 * cut off, with the prefix before it and the suffix after it, both within the size.
 */
public final class CommentServiceHelper {

    private CommentServiceHelper() {
    }

    /** Adds the text at the end of the comment; a comment that was already cut off stays as it is. */
    public static void appendCommentText(Comment comment, String text, int maxCommentSize, String prefix, String suffix) {
        String current = comment.getText() == null ? "" : comment.getText();
        if (current.startsWith(prefix) && current.endsWith(suffix)) {
            return;
        }
        setText(comment, current + (text == null ? "" : text), maxCommentSize, prefix, suffix);
    }

    public static void updateCommentText(Comment comment, String text, int maxCommentSize, String prefix, String suffix) {
        setText(comment, text == null ? "" : text, maxCommentSize, prefix, suffix);
    }

    private static void setText(Comment comment, String text, int maxCommentSize, String prefix, String suffix) {
        if (text.length() > maxCommentSize) {
            int kept = Math.max(0, maxCommentSize - prefix.length() - suffix.length());
            text = prefix + text.substring(0, kept) + suffix;
        }
        comment.setText(text);
    }
}

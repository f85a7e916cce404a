package com.torrotro.xlrelease.views;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.torrotro.deployit.plumbing.id.DomainIdDeserializer;

import java.util.ArrayList;
import java.util.List;

/**
 * Request body of a bulk task action: the tasks and the comment that goes with the action.
 */
public class CommentTasksView {
    @JsonDeserialize(contentUsing = DomainIdDeserializer.class)
    private List<String> taskIds = new ArrayList<>();
    private String commentText;

    public List<String> getTaskIds() {
        return taskIds;
    }

    public void setTaskIds(List<String> taskIds) {
        this.taskIds = taskIds;
    }

    public String getCommentText() {
        return commentText;
    }

    public void setCommentText(String commentText) {
        this.commentText = commentText;
    }
}

package com.torrotro.xlrelease.domain;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlrelease.events.XLReleaseOperation;
import com.torrotro.xlrelease.service.ExecutionServiceVisitor;
import com.torrotro.xlrelease.user.User;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import scala.Tuple2;

/**
 * What a change of the release model amounts to, for the execution service to carry out: the
 * items to save, the comments, attachments and log links to add, the events to publish and the
 * post-actions (scripts to run and tasks to execute) to ask for once everything is saved.
 */
public class Changes {
    private final Set<ConfigurationItem> updatedItems = new LinkedHashSet<>();
    private final Set<Task> tasksToBackup = new LinkedHashSet<>();
    private final ListMultimap<Task, Tuple2<User, String>> commentsByTask = LinkedListMultimap.create();
    private final List<NewAttachment> attachments = new ArrayList<>();
    private final ListMultimap<Task, String> scriptOutputLogs = LinkedListMultimap.create();
    private final List<XLReleaseOperation> operations = new ArrayList<>();
    private final List<Consumer<ExecutionServiceVisitor>> postActions = new ArrayList<>();
    private final Set<String> variablesUsed = new LinkedHashSet<>();

    public void update(ConfigurationItem item) {
        updatedItems.add(item);
    }

    public Set<ConfigurationItem> getUpdatedItems() {
        return updatedItems;
    }

    public void backup(Task task) {
        tasksToBackup.add(task);
    }

    public Set<Task> getTasksToBackup() {
        return tasksToBackup;
    }

    /** A comment by the user who makes the change; empty text adds nothing. */
    public void addComment(Task task, String text) {
        addComment(task, text, null);
    }

    /** A comment by the given user, or by the user who makes the change when it is null. */
    public void addComment(Task task, String text, User user) {
        if (text != null && !text.isEmpty()) {
            commentsByTask.put(task, new Tuple2<>(user, text));
        }
    }

    public ListMultimap<Task, Tuple2<User, String>> getCommentsByTask() {
        return commentsByTask;
    }

    public void addAttachment(Task task, byte[] content, String fileName, String contentType) {
        attachments.add(new NewAttachment(task, content, fileName, contentType));
    }

    public List<NewAttachment> getAttachments() {
        return attachments;
    }

    /** The script output of the task, already stored as the artifact with the given id. */
    public void linkScriptOutputLog(Task task, String artifactId) {
        scriptOutputLogs.put(task, artifactId);
    }

    public ListMultimap<Task, String> getScriptOutputLogs() {
        return scriptOutputLogs;
    }

    public void addOperation(XLReleaseOperation operation) {
        operations.add(operation);
    }

    public List<XLReleaseOperation> getOperations() {
        return operations;
    }

    public void addPostAction(Consumer<ExecutionServiceVisitor> postAction) {
        postActions.add(postAction);
    }

    public List<Consumer<ExecutionServiceVisitor>> getPostActions() {
        return postActions;
    }

    public Set<String> getVariablesUsed() {
        return variablesUsed;
    }

    public void addAll(Changes other) {
        updatedItems.addAll(other.updatedItems);
        tasksToBackup.addAll(other.tasksToBackup);
        commentsByTask.putAll(other.commentsByTask);
        attachments.addAll(other.attachments);
        scriptOutputLogs.putAll(other.scriptOutputLogs);
        operations.addAll(other.operations);
        postActions.addAll(other.postActions);
        variablesUsed.addAll(other.variablesUsed);
    }

    /** Content to attach to a task as a new attachment. */
    public static class NewAttachment {
        private final Task task;
        private final byte[] content;
        private final String fileName;
        private final String contentType;

        NewAttachment(Task task, byte[] content, String fileName, String contentType) {
            this.task = task;
            this.content = content;
            this.fileName = fileName;
            this.contentType = contentType;
        }

        public Task getTask() {
            return task;
        }

        public byte[] getContent() {
            return content;
        }

        public String getFileName() {
            return fileName;
        }

        public String getContentType() {
            return contentType;
        }
    }
}

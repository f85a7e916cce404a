package com.torrotro.xlrelease.service;

import com.torrotro.xlrelease.domain.Task;

/**
 * What the post-actions of a Changes ask of the execution service once the changes are saved.
 */
public interface ExecutionServiceVisitor {

    void executeTask(Task task);

    void executePrecondition(Task task);

    void executeFacetCheck(Task task);

    void executeFailureHandler(Task task);

    void executeAbortScript(Task task);

    void startOnScheduledDate(Task task);
}

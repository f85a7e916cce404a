/*
 * A script service that runs no script and fails every task handed to it. Each task entry point
 * goes through failScriptTask, which registers the task's execution id with ScriptLifeCycle and
 * then schedules a job on the Scheduler. That job logs a warning, sets an "unsupported script
 * engine" message as the given callback's execution log, runs the callback and then unregisters
 * the id. executeScript throws, the value provider yields an empty list, and accepts matches no
 * filename.
 */
package com.torrotro.xlrelease.script;

import com.torrotro.deployit.plumbing.scheduler.Scheduler;
import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.ResolvableScriptTask;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.variables.ScriptValueProviderConfiguration;
import com.torrotro.xlrelease.utils.SensitiveValueScrubber;

import java.util.Collection;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UnsupportedScriptService implements ScriptService {

    private static final Logger logger = LoggerFactory.getLogger(UnsupportedScriptService.class);

    public static final String UNSUPPORTED_ENGINE = "unsupported_engine";
    private Scheduler scheduler;
    private ScriptLifeCycle scriptLifeCycle;

    @Autowired
    public UnsupportedScriptService(Scheduler scheduler, ScriptLifeCycle scriptLifeCycle) {
        this.scheduler = scheduler;
        this.scriptLifeCycle = scriptLifeCycle;
    }

    @Override
    public Object executeScript(String script, XlrScriptContext scriptContext) {
        throw new UnsupportedOperationException("Script execution is not implemented");
    }

    /**
     * Asynchronously fails a {@link ResolvableScriptTask} task, as no script engine is available for it.
     */
    @Override
    public void executeScriptTask(ResolvableScriptTask task, ScriptCallback onSuccess, ScriptCallback onFailure, SensitiveValueScrubber scrubber) {
        // The success callback and the scrubber are ignored; only onFailure is run, and only later
        // on the scheduler.
        failScriptTask(task, onFailure);
    }

    /**
     * Asynchronously fails a custom script task, as no script engine is available for it.
     */
    @Override
    public void executeCustomScriptTask(CustomScriptTask task, ScriptCallback onSuccess, ScriptCallback onFailure, SensitiveValueScrubber scrubber) {
        failScriptTask(task, onFailure);
    }

    @Override
    public void executePrecondition(Task task, ScriptCallback preconditionValidCallback, ScriptCallback preconditionInvalidCallback, ScriptCallback preconditionExceptionCallback) {
        // Only the exception callback is used, so neither the valid nor the invalid callback is
        // ever called.
        failScriptTask(task, preconditionExceptionCallback);
    }

    @Override
    public void executeFacetCheck(Task task, ScriptCallback preconditionValidCallback, ScriptCallback preconditionInvalidCallback, ScriptCallback preconditionExceptionCallback) {
        failScriptTask(task, preconditionExceptionCallback);
    }

    @Override
    public void executeFailureHandler(Task task) {
        failScriptTask(task, null);
    }

    @Override
    public Collection<Object> executeScriptValueProvider(ScriptValueProviderConfiguration valueProviderConfiguration) {
        // The shared immutable empty list from Collections is returned, so callers cannot add to
        // the result.
        return Collections.EMPTY_LIST;
    }

    @Override
    public String engine() {
        return UNSUPPORTED_ENGINE;
    }

    @Override
    public boolean accepts(String filename) {
        return false;
    }

    private void failScriptTask(final Task task, final ScriptCallback scriptCallback) {
        // The id is registered before the job is scheduled, so the execution is tracked while it
        // waits in the scheduler queue.
        scriptLifeCycle.register(task.getExecutionId());
        scheduler.execute(() -> {
            // onException catches any Exception thrown by the callback, so the unregister on the
            // next line still runs when the callback fails.
            onException(task.getId(), scriptCallback);
            scriptLifeCycle.unregister(task.getExecutionId());
        });
    }

    private void onException(String taskId, ScriptCallback onFailure) {
        // For a task id "Release1-Task1", the message is "Unable to execute 'Release1-Task1',
        // unsupported script engine".
        String errorMsg = String.format("Unable to execute '%s', unsupported script engine", taskId);
        logger.warn(errorMsg);
        try {
            onFailure.setExecutionLog(errorMsg);
            onFailure.run();
        } catch (Exception e) {
            logger.warn("Unable to update XL Release task: '{}'", taskId, e);
        }
    }
}

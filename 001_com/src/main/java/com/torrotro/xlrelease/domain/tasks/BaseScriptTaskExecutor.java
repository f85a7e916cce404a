/*
 * Base for executors of script tasks. It indexes the supplied script services by engine name so a
 * task's engine selects its service, and it builds callbacks that report the end of a script run
 * to the release actor service. The success callback goes through scriptTaskCompleted, which
 * reloads the task and completes it only if the same script execution is still running. The
 * failure callback fails the task directly, without that check.
 */
package com.torrotro.xlrelease.domain.tasks;

import com.google.common.annotations.VisibleForTesting;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.domain.BaseScriptTask;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.repository.TaskRepository;
import com.torrotro.xlrelease.repository.query.ResolveOptionsBuilder;
import com.torrotro.xlrelease.script.ScriptCallback;
import com.torrotro.xlrelease.script.ScriptService;
import com.torrotro.xlrelease.user.User;
import com.torrotro.xlrelease.utils.SensitiveValueScrubber;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;

public abstract class BaseScriptTaskExecutor<T extends BaseScriptTask> implements TaskExecutor<T> {

    private static final Logger logger = LoggerFactory.getLogger(BaseScriptTaskExecutor.class);
    protected TaskRepository taskRepository;
    protected ReleaseActorService releaseActorService;
    /**
     * Keyed by each service's engine(); when two services report the same engine, the one added
     * later replaces the earlier.
     */
    private Map<String, ScriptService> scriptServices = new HashMap<>();

    protected BaseScriptTaskExecutor(TaskRepository taskRepository, ReleaseActorService releaseActorService, Collection<? extends ScriptService> scriptServices) {
        this.taskRepository = taskRepository;
        this.releaseActorService = releaseActorService;
        scriptServices.forEach(scriptService -> {
            this.scriptServices.put(scriptService.engine(), scriptService);
        });
    }

    protected ScriptService scriptServiceFor(BaseScriptTask task) {
        // Returns null when no service is registered for the task's engine.
        return scriptServices.get(task.getEngine());
    }

    @VisibleForTesting
    public ScriptCallback onSuccess(T task, final SensitiveValueScrubber scrubber) {
        return new ScriptCallback() {
            @Override
            public void run() {
                // Option.apply gives None when the callback has no attachment id, so a missing log
                // artifact is not passed on as null.
                Option<String> logArtifactId = Option.apply(getAttachmentId());
                BaseScriptTaskExecutor.this.scriptTaskCompleted(task.getId(), getExecutionLog(), task.getExecutionId(), logArtifactId);
            }
        };
    }

    @VisibleForTesting
    public ScriptCallback onFailure(final T task) {
        return new ScriptCallback() {
            @Override
            public void run() {
                Option<String> logArtifactId = Option.apply(getAttachmentId());
                BaseScriptTaskExecutor.this.releaseActorService.failScriptTask(task.getId(), getExecutionLog(), task.getExecutionId(), logArtifactId);
            }
        };
    }

    protected void scriptTaskCompleted(String taskId, String executionLog, String scriptExecutionId, Option<String> logArtifactId) {
        // Reloads the task by id so the check below sees any abort made while the script ran; the
        // cast assumes the stored task is a BaseScriptTask.
        BaseScriptTask task = (BaseScriptTask) taskRepository.findById(taskId, new ResolveOptionsBuilder().build());
        // A late success report from an execution the task no longer runs is dropped, so an
        // aborted task is not marked completed.
        if (task.isStillExecutingScript(scriptExecutionId)) {
            releaseActorService.markTaskAsDone(TaskStatus.COMPLETED, taskId, executionLog, logArtifactId, User.LOG_OUTPUT);
        } else {
            logger.debug("Will not complete task: '{}', it has been aborted.", task.getId());
        }
    }
}

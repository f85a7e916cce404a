package com.torrotro.xlrelease.script;

import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.recover.TaskRecoverOp;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.user.User;

import java.util.function.Function;

import scala.Option;

/**
 * What happens to a failed task once its failure handler has run: with SKIP_TASK the task is skipped; after
 * the handler script of RUN_SCRIPT it stays failed, unless the script itself retried or skipped it. A handler
 * that fails leaves the task failed too. Implemented by the script services, which report to the release
 * actor service.
 */
public interface ExecuteRecoverCallback {

    default ScriptCallback recoverCallback(Task task) {
        ReleaseActorService releaseActorService = releaseActorServiceOf(this);
        return new ScriptCallback() {
            @Override
            public void run() {
                if (task.getTaskRecoverOp() == TaskRecoverOp.SKIP_TASK) {
                    releaseActorService.markTaskAsDone(TaskStatus.SKIPPED, task.getId(), getExecutionLog(), User.LOG_OUTPUT);
                } else {
                    releaseActorService.failScriptTask(task.getId(), getExecutionLog(), task.getExecutionId(), Option.apply(getAttachmentId()));
                }
            }
        };
    }

    default Function<Exception, ScriptCallback> fallbackCallback(Task task) {
        ReleaseActorService releaseActorService = releaseActorServiceOf(this);
        return exception -> new ScriptCallback() {
            @Override
            public void run() {
                releaseActorService.failScriptTask(task.getId(), getExecutionLog(), task.getExecutionId(), Option.apply(getAttachmentId()));
            }
        };
    }

    private static ReleaseActorService releaseActorServiceOf(ExecuteRecoverCallback callback) {
        return ((DefaultScriptService) callback).releaseActorService;
    }
}

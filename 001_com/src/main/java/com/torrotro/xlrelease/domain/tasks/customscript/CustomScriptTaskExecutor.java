/*
 * Runs the script of a custom script task through the script service picked for it, and runs it
 * again on a timer for as long as the task reports another script to execute. execute checks the
 * task status, and for scheduled passes it also checks the execution ID captured before
 * scheduling. The success callback then either finishes the task or schedules the next pass.
 * scriptTaskCompleted reloads the task. If the task waits for a signal, it stays in progress.
 * Otherwise, if the execution ID still matches, the task fails after an abort script or completes
 * with its log.
 */
package com.torrotro.xlrelease.domain.tasks.customscript;

import com.google.common.annotations.VisibleForTesting;
import com.torrotro.deployit.plumbing.scheduler.Scheduler;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.domain.BaseScriptTask;
import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.domain.tasks.BaseScriptTaskExecutor;
import com.torrotro.xlrelease.repository.TaskRepository;
import com.torrotro.xlrelease.repository.query.ResolveOptionsBuilder;
import com.torrotro.xlrelease.script.ScriptCallback;
import com.torrotro.xlrelease.script.ScriptService;
import com.torrotro.xlrelease.user.User;
import com.torrotro.xlrelease.utils.SensitiveValueScrubber;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import scala.Option;

@Component
public class CustomScriptTaskExecutor extends BaseScriptTaskExecutor<CustomScriptTask> {
    public static final Logger logger = LoggerFactory.getLogger(CustomScriptTaskExecutor.class);

    /**
     * Used only by the success callback to queue the next pass of the script.
     */
    private Scheduler scheduler;

    /**
     * Supplies the default delay between passes when the task sets no interval.
     */
    private XlrConfig xlrConfig;

    @Autowired
    public CustomScriptTaskExecutor(TaskRepository taskRepository, ReleaseActorService releaseActorService,
                                    Collection<? extends ScriptService> scriptServices,
                                    Scheduler scheduler, XlrConfig xlrConfig) {
        super(taskRepository, releaseActorService, scriptServices);
        this.scheduler = scheduler;
        this.xlrConfig = xlrConfig;
    }

    @Override
    public Class<CustomScriptTask> getTaskClass() {
        return CustomScriptTask.class;
    }

    @Override
    public void execute(CustomScriptTask task, SensitiveValueScrubber scrubber) {
        // Passing null as the last execution ID skips the execution-ID check, since a first run
        // has no earlier pass to compare against.
        execute(task, null, scrubber);
    }

    @VisibleForTesting
    void execute(CustomScriptTask task, String lastExecutionId, SensitiveValueScrubber scrubber) {
        // Only a normal run or an abort-script run may go on; any other status, such as a task
        // aborted before a scheduled pass fires, stops here without running a script.
        if (!task.isInProgress() && !task.isAbortScriptInProgress()) {
            logger.info("Not executing script of task {} as it is {}", task, task.getStatus());
            return;
        }
        // The ID captured when this pass was scheduled must still be current; if the task was
        // aborted and retried meanwhile, the new execution owns the script and this stale pass
        // must not run it a second time.
        if (lastExecutionId != null && !task.isStillExecutingScript(lastExecutionId)) {
            logger.info("Not executing script of task {} as the execution ID has changed from the last polling from {} to {}. Probably the task was aborted and immediately retried.", task, lastExecutionId, task.getExecutionId());
            return;
        }
        // The callbacks built here decide what happens after the script ends; the failure callback
        // comes from the base class.
        scriptServiceFor(task).executeCustomScriptTask(task, onSuccess(task, scrubber), onFailure(task), scrubber);
    }

    @Override
    public ScriptCallback onSuccess(CustomScriptTask task, SensitiveValueScrubber scrubber) {
        return new ScriptCallback() {
            @Override
            public void run() {
                // With no further script pending, the task is finished with this run's log and an
                // optional attachment ID.
                if (!task.hasNextScriptToExecute()) {
                    scriptTaskCompleted(task.getId(), getExecutionLog(), task.getExecutionId(), Option.apply(getAttachmentId()));
                } else {
                    // Captured now, before the delay, so the scheduled pass can spot a retry that
                    // changed the ID.
                    String lastExecutionId = task.getExecutionId();
                    // Delay in milliseconds: the task interval is in seconds, so an interval of 5
                    // gives 5000 ms; with no interval the configured duration is used.
                    scheduler.scheduleOnce(() -> {
                        // Reloaded at fire time so the status checks in execute see the stored
                        // state, not the object captured when the pass was scheduled.
                        CustomScriptTask currentTask = (CustomScriptTask) taskRepository.findById(task.getId());
                        CustomScriptTaskExecutor.this.execute(currentTask, lastExecutionId, scrubber);
                    }, task.getInterval() != null ? task.getInterval() * 1000 : xlrConfig.durations_customScriptTaskScheduleInterval().toMillis(), TimeUnit.MILLISECONDS);
                }
            }
        };
    }

    @Override
    protected void scriptTaskCompleted(String taskId, String executionLog, String scriptExecutionId, Option<String> logArtifactId) {
        // Reloaded because the callback may run well after the script started, and the stored
        // state decides the outcome.
        BaseScriptTask task = (BaseScriptTask) taskRepository.findById(taskId, new ResolveOptionsBuilder().build());

        // Waiting for a signal keeps the task in progress; nothing is failed or completed in that
        // case.
        boolean shouldWait = ((CustomScriptTask) task).isWaitingForSignal();
        if (shouldWait) {
                logger.info("Will not complete task: '{}', staying in progress until task condition is met.",task.getId());
        } else {
            // A mismatched execution ID means this result belongs to an aborted execution, so it
            // is dropped rather than closing the newer one.
            if (task.isStillExecutingScript(scriptExecutionId)) {
                if (task.isAbortScriptInProgress()) {
                    // The end of an abort script fails the task instead of completing it, recorded
                    // as the system user.
                    releaseActorService.failTask(taskId, "Abort script finished.", User.SYSTEM);
                } else {
                    releaseActorService.markTaskAsDone(TaskStatus.COMPLETED, taskId, executionLog, logArtifactId, User.LOG_OUTPUT);
                }
            } else {
                logger.debug("Will not complete task: '{}', it has been aborted.",task.getId());
            }
        }
    }
}

/*
 * Wraps a Callable so a scheduler can run it at most once, with start and external cancellation
 * racing on one shared AtomicBoolean: whichever flips it first wins. A successful run completes
 * the exposed CompletableFuture with the result; a failed run completes it exceptionally and
 * rethrows. On failure, the Future from a subclass hook goes to the scheduler. The scheduler must
 * be set through setScheduler before call or cancelExternally, since both use it directly. The
 * static factories build DefaultFutureTaskAdapter instances whose hooks report to a
 * ReleaseActorService, and they differ only in description, display name and the status used when
 * cancelled or rejected.
 */
package com.torrotro.deployit.plumbing.scheduler;

import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.script.CustomScriptTaskResult;
import com.torrotro.xlrelease.script.FacetCheckResult;
import com.torrotro.xlrelease.script.PreconditionResult;
import com.torrotro.xlrelease.script.ScriptTaskResult;
import com.torrotro.xlrelease.user.User;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;

/**
 * Adapts {@link Callable} so they can be handled by the scheduler easily.
 */
public abstract class FutureTaskAdapter<U> implements Callable<U> {
    public static final Logger logger = LoggerFactory.getLogger(FutureTaskAdapter.class);

    private Callable<U> command;
    private Scheduler scheduler;
    private CompletableFuture<U> completableFuture = new CompletableFuture<>();
    /**
     * Shared by call and cancelExternally, so exactly one of them acts: once either sets it to
     * true, the other takes its "already started" or "was cancelled" branch.
     */
    private AtomicBoolean cancelledExternallyOrStarted = new AtomicBoolean(false);
    /**
     * Volatile so a future stored by bind on one thread is seen by cancelExternally on another.
     */
    private volatile ScheduledFuture<U> scheduledFuture;

    /**
     * The scheduler is not set here, so setScheduler has to follow before the adapter is run or
     * cancelled.
     */
    protected FutureTaskAdapter(Callable<U> command) {
        this.command = command;
    }

    /**
     * To be implemented by child classes. Here a task status has to be set and/or actor messages sent.
     */
    protected abstract Future<Object> onCancel();

    protected abstract Future<Object> onReject();

    protected abstract Future<Object> onInterrupt();

    protected abstract Future<Object> onExecutionException();

    /**
     * Called at the start of call, before the cancellation check, so a task cancelled meanwhile
     * still waits here before it throws.
     */
    protected abstract void backpressureWait();

    @Override
    public U call() throws Exception {
        backpressureWait();
        // A repeated call also fails this check, because the flag is never reset after the first
        // run.
        if (cancelledExternallyOrStarted.compareAndSet(false, true)) {
            logger.debug("Starting {}", this);
            try {
                // Which hook runs depends on the exception type: RejectedExecutionException leads
                // to onReject, InterruptedException to onInterrupt, and any other Exception to
                // onExecutionException.
                U result = command.call();
                logger.debug("Successfully completed {}", this);
                completableFuture.complete(result);
                return result;
            } catch (RejectedExecutionException e) {
                logger.debug("{} rejected", this, e);
                scheduler.handleFailureFuture(onReject(), this);
                completableFuture.completeExceptionally(e);
                throw e;
            } catch (InterruptedException e) {
                logger.debug("{} interrupted", this, e);
                scheduler.handleFailureFuture(onInterrupt(), this);
                // Catching InterruptedException clears the thread's interrupt flag, so it is set
                // again for code further up the stack.
                Thread.currentThread().interrupt();
                completableFuture.completeExceptionally(e);
                throw e;
            } catch (Exception e) {
                logger.debug("{} caused exception", this, e);
                scheduler.handleFailureFuture(onExecutionException(), this);
                completableFuture.completeExceptionally(e);
                throw e;
            } finally {
                // Runs after success and after each failure branch, but not in the cancelled
                // branch below, which never started the command.
                scheduler.onTaskCompleted(this);
            }
        } else {
            logger.info("Task {} did not run because it was cancelled due to shutdown", this);
            // The CompletableFuture is left uncompleted on this path.
            throw new IllegalStateException(String.format("Task %s was cancelled", this.toString()));
        }
    }

    public FutureTaskAdapter<U> setScheduler(Scheduler scheduler) {
        this.scheduler = scheduler;
        return this;
    }

    public CompletableFuture<U> getCompletableFuture() {
        return completableFuture;
    }

    public void cancelExternally() {
        // Succeeds only while call has not yet passed its own compareAndSet, so an already running
        // command is never cancelled here.
        if (cancelledExternallyOrStarted.compareAndSet(false, true)) {
            logger.info("Successfully cancelled task {} that has not been started yet", this);
            if (scheduledFuture != null) {
                // False means the scheduled execution is dropped without interrupting a thread; if
                // it fires anyway, call sees the flag and throws.
                scheduledFuture.cancel(false);
            }
            scheduler.handleFailureFuture(onCancel(), this);
        } else {
            logger.info("Unable to cancel task {} because it has already been started", this);
        }
    }

    /**
     * Returns its argument unchanged, so the scheduling expression can be wrapped in place.
     */
    public ScheduledFuture<U> bind(ScheduledFuture<U> scheduledFuture) {
        this.scheduledFuture = scheduledFuture;
        return scheduledFuture;
    }

    /**
     * Maps cancel and reject to requeueing the task, and interrupt and execution failure to
     * failing the task as the system user.
     */
    public static class DefaultFutureTaskAdapter<U> extends FutureTaskAdapter<U> {

        private final String description;
        private final String taskId;
        private final ReleaseActorService releaseActorService;
        private final String displayName;
        private final TaskStatus statusIfCancelled;
        private final String executionId;

        protected DefaultFutureTaskAdapter(final String description, Callable<U> command, String taskId, ReleaseActorService releaseActorService, String displayName, TaskStatus statusIfCancelled, String executionId) {
            super(command);
            this.description = description;
            this.taskId = taskId;
            this.releaseActorService = releaseActorService;
            this.displayName = displayName;
            this.statusIfCancelled = statusIfCancelled;
            this.executionId = executionId;
        }

        @Override
        protected Future<Object> onCancel() {
            // Cancel and reject both requeue with statusIfCancelled, which the factories set to
            // QUEUED or a more specific queued status.
            return releaseActorService.queueTaskFutureWithRetry(taskId, statusIfCancelled, executionId);
        }

        @Override
        protected Future<Object> onReject() {
            return releaseActorService.queueTaskFutureWithRetry(taskId, statusIfCancelled, executionId);
        }

        @Override
        protected Future<Object> onInterrupt() {
            // Option.apply(null) gives Scala's None for the last argument; the failure message is
            // the display name plus "interrupted", e.g. "Script task interrupted".
            return releaseActorService.failTaskFuture(taskId, String.format("%s interrupted", displayName), User.SYSTEM, Option.apply(null));
        }

        @Override
        protected Future<Object> onExecutionException() {
            return releaseActorService.failTaskFuture(taskId, String.format("%s failed", displayName), User.SYSTEM, Option.apply(null));
        }

        @Override
        protected void backpressureWait() {
            logger.debug("Backpressure wait {}", this);
            // Delegates per task id, so how long this blocks is decided by the actor service.
            releaseActorService.backpressureWait(taskId);
        }

        @Override
        public String toString() {
            // Every log message and the IllegalStateException text use this, e.g. "ofScriptTask: "
            // followed by the task id.
            return description;
        }
    }

    public static FutureTaskAdapter<ScriptTaskResult> ofScriptTask(String taskId, ReleaseActorService releaseActorService, String executionId, Callable<ScriptTaskResult> command) {
        return new DefaultFutureTaskAdapter<>("ofScriptTask: " + taskId, command,
                taskId, releaseActorService, "Script task", TaskStatus.QUEUED, executionId);
    }

    public static FutureTaskAdapter<Void> ofCreateReleaseTask(String taskId, ReleaseActorService releaseActorService, String executionId, Callable<Void> command) {
        return new DefaultFutureTaskAdapter<>("ofCreateReleaseTask: " + taskId, command,
                taskId, releaseActorService, "Create Release task", TaskStatus.QUEUED, executionId);
    }

    public static FutureTaskAdapter<Void> ofNotificationTask(String taskId, ReleaseActorService releaseActorService, String executionId, Callable<Void> command) {
        return new DefaultFutureTaskAdapter<>("ofNotificationTask: " + taskId, command,
                taskId, releaseActorService, "Notification task", TaskStatus.QUEUED, executionId);
    }

    public static FutureTaskAdapter<CustomScriptTaskResult> ofCustomScriptTask(String taskId, boolean isAbortScriptInProgress, ReleaseActorService releaseActorService, String executionId, Callable<CustomScriptTaskResult> command) {
        // An adapter built while an abort script is in progress is requeued as ABORT_SCRIPT_QUEUED
        // if cancelled or rejected, otherwise as QUEUED.
        TaskStatus statusIfCancelled = isAbortScriptInProgress ? TaskStatus.ABORT_SCRIPT_QUEUED : TaskStatus.QUEUED;
        return new DefaultFutureTaskAdapter<>("ofCustomScriptTask: " + taskId, command,
                taskId, releaseActorService, "Custom Script task", statusIfCancelled, executionId);
    }

    public static FutureTaskAdapter<PreconditionResult> ofPrecondition(String taskId, ReleaseActorService releaseActorService, String executionId, Callable<PreconditionResult> command) {
        return new DefaultFutureTaskAdapter<>("ofPrecondition: " + taskId, command,
                taskId, releaseActorService, "Precondition", TaskStatus.QUEUED, executionId);
    }

    public static FutureTaskAdapter<FacetCheckResult> ofFacetCheck(String taskId, ReleaseActorService releaseActorService, String executionId, Callable<FacetCheckResult> command) {
        return new DefaultFutureTaskAdapter<>("ofFacetCheck: " + taskId, command,
                taskId, releaseActorService, "Check", TaskStatus.QUEUED, executionId);
    }

    /**
     * Cancelled or rejected failure handlers go back to FAILURE_HANDLER_QUEUED rather than QUEUED.
     */
    public static FutureTaskAdapter<Object> ofFailureHandler(String taskId, ReleaseActorService releaseActorService, String executionId, Callable<Object> command) {
        return new DefaultFutureTaskAdapter<>("ofFailureHandler: " + taskId, command,
                taskId, releaseActorService, "Failure handler", TaskStatus.FAILURE_HANDLER_QUEUED, executionId);
    }

    /**
     * The status to restore on cancel or reject is supplied by the caller instead of being fixed.
     */
    public static FutureTaskAdapter<Void> ofResumeQueuedTaskOperation(String taskId, TaskStatus queuedStatus, ReleaseActorService releaseActorService, String executionId) {
        // The command is built here: it only asks the actor service to resume the queued task and
        // returns null as its Void result.
        return new DefaultFutureTaskAdapter<>("ofResumeQueuedTaskOperation: " + taskId, (() -> {
            releaseActorService.resumeQueuedTask(taskId, executionId);
            return null;
        }),
                taskId, releaseActorService, "ResumeQueuedTask operation", queuedStatus, executionId);
    }
}

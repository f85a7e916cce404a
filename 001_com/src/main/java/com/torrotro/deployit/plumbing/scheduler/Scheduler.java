/*
 * Runs delayed or periodic jobs on one executor and immediate jobs on another, with both wrapped
 * by Guava's listening decorators. Fixed-rate, `execute` and `submit` wrap commands so that
 * exceptions are logged and then rethrown, while `scheduleOnce` passes its command through
 * unwrapped. `shutdown` stops the scheduler and then the executor. `awaitTerminationSeconds`
 * bounds each of those waits and also the wait on failure handling.
 */
package com.torrotro.deployit.plumbing.scheduler;

import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Scheduler {

    private final ScheduledExecutorService scheduler;
    private final ExecutorService executorService;
    private final boolean sharedExecutor;

    private int awaitTerminationSeconds;

    public Scheduler(ScheduledExecutorService scheduler, ExecutorService executorService, int awaitTerminationSeconds) {
        this.awaitTerminationSeconds = awaitTerminationSeconds;
        // Identity is compared before decorating, because each decorator is a new object.
        // Comparing afterwards would never find the two executors the same.
        this.sharedExecutor = scheduler == executorService;
        this.scheduler = MoreExecutors.listeningDecorator(scheduler);
        this.executorService = MoreExecutors.listeningDecorator(executorService);
    }

    /**
     * Synchronized on this instance, as is `scheduleOnce`, while `execute` and `submit` are not.
     */
    public synchronized ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay,
        long delay, TimeUnit unit) {

        // The wrapper rethrows, so by the executor contract a run that throws stops all later runs
        // of this task, but only after the error is logged. The `delay` argument is used as the
        // period between starts.
        return scheduler.scheduleAtFixedRate(withLoggedExceptions(command),
            initialDelay, delay, unit);
    }

    public synchronized ScheduledFuture<?> scheduleOnce(Runnable command, long delay, TimeUnit unit) {
        // The command is not wrapped here, so an exception is kept only in the returned future and
        // is not logged.
        return scheduler.schedule(command, delay, unit);
    }

    public void execute(Runnable command) {
        executorService.execute(withLoggedExceptions(command));
    }

    public Future<?> submit(Runnable command) {
        // An exception is logged and still reaches the returned Future through the rethrow.
        return executorService.submit(withLoggedExceptions(command));
    }

    /**
     * Waits for what a failed or cancelled task (a FutureTaskAdapter) set off to handle its failure; null is
     * nothing to wait for. A failure of that handling is only logged.
     */
    public void handleFailureFuture(Future<Object> failureHandling, Callable<?> task) {
        if (failureHandling == null) {
            return;
        }
        try {
            // A timeout or a failed handler lands in the generic catch and is logged as an error.
            failureHandling.get(awaitTerminationSeconds, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so that callers up the stack can still see the
            // interruption.
            Thread.currentThread().interrupt();
            LOG.warn("Interrupted while handling the failure of {}", task, e);
        } catch (Exception e) {
            LOG.error("Unable to handle the failure of {}", task, e);
        }
    }

    public void onTaskCompleted(Callable<?> task) {
        LOG.debug("Task {} finished", task);
    }

    public void shutdown() {
        LOG.info("Initiating Scheduler shutdown.");
        // Each call can block up to `awaitTerminationSeconds`, so with 10 seconds and two separate
        // executors shutdown can take about 20 seconds.
        shutdownAndAwaitTermination(scheduler);
        // The executor given for both is shut down once.
        if (!sharedExecutor) {
            shutdownAndAwaitTermination(executorService);
        }
        LOG.info("Scheduler shutdown finished");
    }

    public ScheduledExecutorService getScheduler() {
        return scheduler;
    }

    private void shutdownAndAwaitTermination(ExecutorService executorService) {
        try {
            // No new tasks are accepted after this, and the wait below gives already accepted
            // tasks time to finish.
            executorService.shutdown();
            boolean terminated = executorService.awaitTermination(awaitTerminationSeconds, TimeUnit.SECONDS);
            if (!terminated) {
                LOG.warn("Could not finish termination of executorService. There are still active threads.");
            }
        } catch (InterruptedException e) {
            // On interruption this only logs and returns without waiting further.
            LOG.warn("Could not finish termination of executorService.", e);
        }
    }

    private static final Logger LOG = LoggerFactory.getLogger(Scheduler.class);

    /**
     * Only unchecked exceptions can escape `run`, which is why the rethrow compiles; it keeps the
     * executor's own failure handling for the task.
     */
    private static Runnable withLoggedExceptions(final Runnable command) {
        return () -> {
            try {
                command.run();
            } catch (Exception e) {
                LOG.error("Error while running a scheduled task.", e);
                throw e;
            }
        };
    }
}

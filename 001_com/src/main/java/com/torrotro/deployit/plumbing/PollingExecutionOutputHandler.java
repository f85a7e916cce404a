package com.torrotro.deployit.plumbing;

import com.torrotro.deployit.plumbing.scheduler.Scheduler;
import com.torrotro.overthere.OverthereExecutionOutputHandler;

import java.io.Closeable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Gathers output and hands what is new to a consumer at a fixed rate, on the scheduler's threads, until it is
 * closed.
 */
public class PollingExecutionOutputHandler implements OverthereExecutionOutputHandler, Closeable {

    private final StringBuilder pending = new StringBuilder();
    private final Consumer<String> consumer;
    private final boolean flushOnClose;
    private final ScheduledFuture<?> polling;
    private final Object handing = new Object();
    private boolean closed;

    private PollingExecutionOutputHandler(Scheduler scheduler, Consumer<String> consumer, boolean flushOnClose, long initialDelayMillis, long periodMillis) {
        this.consumer = consumer;
        this.flushOnClose = flushOnClose;
        this.polling = scheduler.scheduleAtFixedRate(this::poll, initialDelayMillis, periodMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * @param flushOnClose whether the output not yet handed on goes to the consumer when the handler is closed
     */
    public static PollingExecutionOutputHandler pollingHandler(Scheduler scheduler, Consumer<String> consumer, boolean flushOnClose, long initialDelayMillis, long periodMillis) {
        return new PollingExecutionOutputHandler(scheduler, consumer, flushOnClose, initialDelayMillis, periodMillis);
    }

    @Override
    public synchronized void handleChar(char c) {
        pending.append(c);
    }

    @Override
    public synchronized void handleLine(String line) {
        pending.append(line);
    }

    private void poll() {
        synchronized (handing) {
            if (!closed) {
                handOn();
            }
        }
    }

    private void handOn() {
        String output;
        synchronized (this) {
            output = pending.toString();
            pending.setLength(0);
        }
        if (!output.isEmpty()) {
            consumer.accept(output);
        }
    }

    /**
     * Waits for a hand-over in progress, so that none happens after the handler is closed.
     */
    @Override
    public void close() {
        polling.cancel(false);
        synchronized (handing) {
            if (!closed && flushOnClose) {
                handOn();
            }
            closed = true;
        }
    }
}

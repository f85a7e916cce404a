/*
 * Contract for per-type task executors: getTaskClass names the handled type, and execute runs one
 * task.
 */
package com.torrotro.xlrelease.domain.tasks;

import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.utils.SensitiveValueScrubber;

public interface TaskExecutor<T extends Task> {

    Class<? extends T> getTaskClass();

    void execute(T task, SensitiveValueScrubber scrubber);
}

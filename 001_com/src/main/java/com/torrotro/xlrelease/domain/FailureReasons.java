package com.torrotro.xlrelease.domain;

/**
 * The messages with which the server fails or aborts a task; {@link #format} fills in the details.
 */
public enum FailureReasons {
    SCRIPT_TASK_FAILED("%s"),
    SCRIPT_TASK_ABORTED("Task aborted: %s"),
    ABORT_SCRIPT_TASK_ABORTED("Abort script aborted: %s"),
    CREATE_RELEASE_TASK_FAILED("Failed to create release: %s"),
    GATE_TASK_FAILED("Gate failed: %s"),
    GATE_TASK_DEPENDS_ON_AN_ABORTED_RELEASE("Gate depends on aborted release(s): %s");

    private final String pattern;

    FailureReasons(String pattern) {
        this.pattern = pattern;
    }

    public String format(Object... args) {
        return String.format(pattern, args);
    }
}

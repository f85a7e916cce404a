package com.torrotro.xlrelease.domain.recover;

import java.util.Arrays;

/**
 * What the failure handler of a task does after a failure: skip the task, or run its failure
 * handler script first.
 */
public enum TaskRecoverOp {
    SKIP_TASK("SKIP_TASK"),
    RUN_SCRIPT("RUN_SCRIPT");

    private final String label;

    TaskRecoverOp(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public static TaskRecoverOp fromLabel(String label) {
        return Arrays.stream(values()).filter(op -> op.label.equals(label)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown task recover operation: " + label));
    }
}

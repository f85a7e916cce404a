/*
 * Unchecked exception carrying the reason a gate dependency's target could not be determined; its
 * message is formatted into the gate task's failure reason.
 */
package com.torrotro.xlrelease.domain.tasks.gate;

public class TargetIdResolutionFailedException extends RuntimeException {

    public TargetIdResolutionFailedException(String message) {
        super(message);
    }

    public TargetIdResolutionFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}

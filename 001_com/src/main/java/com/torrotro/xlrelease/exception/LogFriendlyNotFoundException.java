package com.torrotro.xlrelease.exception;

import com.torrotro.deployit.exception.NotFoundException;

/**
 * An item that does not exist, answered with 404; an expected case, so it is worth no stack trace in the log.
 */
public class LogFriendlyNotFoundException extends NotFoundException {

    public LogFriendlyNotFoundException(String messageFormat, Object... args) {
        super(messageFormat, args);
    }
}

package com.torrotro.xlrelease.validation;

/**
 * Thrown when an item fails validation; the event bus logs it by its message alone.
 */
public class XlrValidationsFailedException extends RuntimeException {
    public XlrValidationsFailedException(String message) {
        super(message);
    }
}

package com.torrotro.xlrelease.script;

/**
 * What a FutureTaskAdapter running a precondition yields; the outcome itself is reported through the script callbacks.
 */
public class PreconditionResult {
}

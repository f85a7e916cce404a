package com.torrotro.xlrelease.script;

/**
 * What a FutureTaskAdapter running a script task yields; the outcome itself is reported through the script callbacks.
 */
public class ScriptTaskResult {
}

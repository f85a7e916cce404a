package com.torrotro.xlrelease.script;

/**
 * What a FutureTaskAdapter running a custom script task yields; the outcome itself is reported through the script callbacks.
 */
public class CustomScriptTaskResult {
}

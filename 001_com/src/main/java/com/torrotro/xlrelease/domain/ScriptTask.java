package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;

/**
 * Runs the Jython script written in the task.
 */
@Metadata(description = "A task that runs a Jython script.", label = "Jython Script")
public class ScriptTask extends ResolvableScriptTask {
}

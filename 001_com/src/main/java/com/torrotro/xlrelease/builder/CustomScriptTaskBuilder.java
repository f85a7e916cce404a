/*
 * Builds a custom script task whose concrete type is picked by name at run time.
 */
package com.torrotro.xlrelease.builder;

import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.Task;

/**
 * Builds a custom script task that runs a script of the given type.
 */
public class CustomScriptTaskBuilder extends TaskBuilder<CustomScriptTask> {

    CustomScriptTaskBuilder(String scriptType) {
        // Task.fromType makes the task. If the named type does not produce a CustomScriptTask, the
        // cast throws here.
        super((CustomScriptTask) Task.fromType(scriptType));
    }

    public CustomScriptTaskBuilder withStatusLine(String statusLine) {
        task.setStatusLine(statusLine);
        return this;
    }

    public CustomScriptTaskBuilder withKeepPreviousOutputPropertiesOnRetry(boolean keep) {
        task.setKeepPreviousOutputPropertiesOnRetry(keep);
        return this;
    }
}

package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;

/**
 * A group whose tasks run one after the other.
 */
@Metadata(description = "A group of tasks that run one after the other.", label = "Sequential Group")
public class SequentialGroup extends TaskGroup {

    @Override
    public Changes startNextTask() {
        return TaskContainer.startInSequence(tasks, this::complete);
    }
}

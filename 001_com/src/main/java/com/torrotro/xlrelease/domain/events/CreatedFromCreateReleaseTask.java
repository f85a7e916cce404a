package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.CreateReleaseTask;

public class CreatedFromCreateReleaseTask extends CreatedFromTemplate {
    private final CreateReleaseTask task;

    public CreatedFromCreateReleaseTask(CreateReleaseTask task, String templateId) {
        super(templateId);
        this.task = task;
    }

    public CreateReleaseTask task() {
        return task;
    }
}

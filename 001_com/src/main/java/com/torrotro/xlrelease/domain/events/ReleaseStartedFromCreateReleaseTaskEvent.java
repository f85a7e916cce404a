package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.CreateReleaseTask;
import com.torrotro.xlrelease.domain.Release;

public class ReleaseStartedFromCreateReleaseTaskEvent extends XLReleaseEvent {
    private final CreateReleaseTask task;
    private final Release release;

    public ReleaseStartedFromCreateReleaseTaskEvent(CreateReleaseTask task, Release release) {
        this.task = task;
        this.release = release;
    }

    public CreateReleaseTask task() {
        return task;
    }

    public Release release() {
        return release;
    }
}

/*
 * Event for a release started by a create release task, built from both that task and the new
 * release.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.CreateReleaseTask;
import com.torrotro.xlrelease.domain.Release;

public class ReleaseStartedFromCreateReleaseTaskEvent extends XLReleaseEvent {
    public ReleaseStartedFromCreateReleaseTaskEvent(CreateReleaseTask task, Release release) {
    }
}

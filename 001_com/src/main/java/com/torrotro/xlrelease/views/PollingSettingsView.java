/*
 * Read-only snapshot of the task status and task list polling intervals, copied from
 * PollingSettings.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.configuration.PollingSettings;

public class PollingSettingsView {

    private Integer taskStatusInterval;

    private Integer taskListInterval;

    /**
     * Values are copied once, so later changes to the settings are not reflected here.
     */
    public PollingSettingsView(PollingSettings pollingSettings) {
        this.taskStatusInterval = pollingSettings.getTaskStatusInterval();
        this.taskListInterval = pollingSettings.getTaskListInterval();
    }

    public Integer getTaskStatusInterval() {
        return taskStatusInterval;
    }

    public Integer getTaskListInterval() {
        return taskListInterval;
    }
}

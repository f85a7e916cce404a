/*
 * Summary of a phase for release overviews: its status, color, list of task overviews and three
 * task counters, all filled from outside through setters. ReleaseOverviewConverter.toOverviewPhase
 * fills these values from the phase and its tasks.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.domain.status.PhaseStatus;

import java.util.List;

public class PhaseOverviewView extends PlanItemFullView {
    /**
     * The counters start at zero, so a phase whose task list is null reports zero failures, flags
     * and delays, because the converter then never sets them.
     */
    private int taskFailureCount = 0;
    private int taskFlaggedCount = 0;
    private int taskDelayCount = 0;
    private List<TaskOverviewView> tasks;
    private PhaseStatus status;
    /**
     * Protected, unlike the other fields, so subclasses can read it directly.
     */
    protected String color;

    public List<TaskOverviewView> getTasks() {
        return tasks;
    }

    public void setTasks(List<TaskOverviewView> tasks) {
        this.tasks = tasks;
    }

    public PhaseStatus getStatus() {
        return status;
    }

    public void setStatus(PhaseStatus status) {
        this.status = status;
    }

    public int getTaskFailureCount() {
        return taskFailureCount;
    }

    public void setTaskFailureCount(int taskFailureCount) {
        this.taskFailureCount = taskFailureCount;
    }

    public int getTaskFlaggedCount() {
        return taskFlaggedCount;
    }

    public void setTaskFlaggedCount(int taskFlaggedCount) {
        this.taskFlaggedCount = taskFlaggedCount;
    }

    public int getTaskDelayCount() {
        return taskDelayCount;
    }

    public void setTaskDelayCount(int taskDelayCount) {
        this.taskDelayCount = taskDelayCount;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}

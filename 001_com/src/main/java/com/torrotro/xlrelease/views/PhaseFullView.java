/*
 * Extends the shared plan item fields with a phase's status, color and nested task views, all
 * filled through setters.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.domain.status.PhaseStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * A phase with its status, color and tasks.
 */
public class PhaseFullView extends PlanItemFullView {
    private PhaseStatus status;
    private String color;
    /**
     * tasks starts as an empty list, but setTasks can replace it with any list, including null.
     */
    private List<TaskFullView> tasks = new ArrayList<>();

    public PhaseFullView() {
    }

    public PhaseStatus getStatus() {
        return status;
    }

    public void setStatus(PhaseStatus status) {
        this.status = status;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public List<TaskFullView> getTasks() {
        return tasks;
    }

    public void setTasks(List<TaskFullView> tasks) {
        this.tasks = tasks;
    }
}

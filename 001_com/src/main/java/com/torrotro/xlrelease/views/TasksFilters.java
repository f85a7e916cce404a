/*
 * Holds the criteria of a task search as a mutable bean. It relies on the implicit no-argument
 * constructor and the setters, which is the shape Jackson needs to build it from a request body.
 * The class applies no filtering itself.
 */
package com.torrotro.xlrelease.views;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.torrotro.deployit.plumbing.id.DomainIdDeserializer;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters of a task search: text in the title, tags, the releases to look in, whom the task is
 * assigned to, and its state.
 */
public class TasksFilters {
    /**
     * Free text to match, with no default, so it stays null when a request leaves it out.
     */
    private String filter;
    /**
     * Starts as an empty list, so a request without tags reads back an empty list instead of null;
     * setTags can still store null.
     */
    private List<String> tags = new ArrayList<>();
    /**
     * contentUsing runs the deserializer on each id in the list, not on the list as a whole.
     */
    @JsonDeserialize(contentUsing = DomainIdDeserializer.class)
    private List<String> releaseIds = new ArrayList<>();
    /**
     * The four assignment flags and the three state flags all default to false when omitted;
     * nothing here checks how they combine.
     */
    private boolean assignedToMe;
    private boolean assignedToMyTeams;
    private boolean assignedToOthers;
    private boolean notAssigned;
    private boolean active;
    private boolean planned;
    private boolean completed;

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public List<String> getTags() {
        return tags;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show through getTags.
     */
    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public List<String> getReleaseIds() {
        return releaseIds;
    }

    public void setReleaseIds(List<String> releaseIds) {
        this.releaseIds = releaseIds;
    }

    public boolean isAssignedToMe() {
        return assignedToMe;
    }

    public void setAssignedToMe(boolean assignedToMe) {
        this.assignedToMe = assignedToMe;
    }

    public boolean isAssignedToMyTeams() {
        return assignedToMyTeams;
    }

    public void setAssignedToMyTeams(boolean assignedToMyTeams) {
        this.assignedToMyTeams = assignedToMyTeams;
    }

    public boolean isAssignedToOthers() {
        return assignedToOthers;
    }

    public void setAssignedToOthers(boolean assignedToOthers) {
        this.assignedToOthers = assignedToOthers;
    }

    public boolean isNotAssigned() {
        return notAssigned;
    }

    public void setNotAssigned(boolean notAssigned) {
        this.notAssigned = notAssigned;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isPlanned() {
        return planned;
    }

    public void setPlanned(boolean planned) {
        this.planned = planned;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }
}

/*
 * Carries the tasks to reassign and the team and owner to give them, read from JSON. Each task id
 * is read through DomainIdDeserializer, and the list starts empty when the field is absent.
 */
package com.torrotro.xlrelease.views;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.torrotro.deployit.plumbing.id.DomainIdDeserializer;

import java.util.ArrayList;
import java.util.List;

/**
 * Request body of a bulk reassignment: the tasks and their new team and owner.
 */
public class ReassignTasksView {
    @JsonDeserialize(contentUsing = DomainIdDeserializer.class)
    private List<String> taskIds = new ArrayList<>();
    /**
     * team and owner are plain strings and stay null when not sent; nothing here checks them.
     */
    private String team;
    private String owner;

    public List<String> getTaskIds() {
        return taskIds;
    }

    public void setTaskIds(List<String> taskIds) {
        this.taskIds = taskIds;
    }

    public String getTeam() {
        return team;
    }

    public void setTeam(String team) {
        this.team = team;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }
}

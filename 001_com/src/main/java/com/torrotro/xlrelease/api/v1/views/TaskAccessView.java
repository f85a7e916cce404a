package com.torrotro.xlrelease.api.v1.views;

import com.torrotro.deployit.plugin.api.reflect.Type;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Who may use a task type: everybody, or only the holders of the listed roles; with the type's
 * display group and name.
 */
public class TaskAccessView {
    private String taskGroup;
    private String taskType;
    private String taskName;
    private boolean allowedToAll;
    private List<String> roles = new ArrayList<>();

    public TaskAccessView() {
    }

    public TaskAccessView(String taskGroup, String taskType, String taskName, boolean allowedToAll, List<String> roles) {
        this.taskGroup = taskGroup;
        this.taskType = taskType;
        this.taskName = taskName;
        this.allowedToAll = allowedToAll;
        this.roles = roles;
    }

    /**
     * True when the type is allowed to all, or to one of the given roles.
     */
    public boolean isGrantedForRoles(Set<String> roleNames) {
        return allowedToAll || roles.stream().anyMatch(roleNames::contains);
    }

    public Type toType() {
        return Type.valueOf(taskType);
    }

    public String getTaskGroup() {
        return taskGroup;
    }

    public void setTaskGroup(String taskGroup) {
        this.taskGroup = taskGroup;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public boolean isAllowedToAll() {
        return allowedToAll;
    }

    public void setAllowedToAll(boolean allowedToAll) {
        this.allowedToAll = allowedToAll;
    }

    public List<String> getRoles() {
        return roles;
    }

    public void setRoles(List<String> roles) {
        this.roles = roles;
    }
}

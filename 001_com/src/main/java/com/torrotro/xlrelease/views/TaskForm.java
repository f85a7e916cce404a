package com.torrotro.xlrelease.views;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.xlrelease.domain.Task;

/**
 * Request body for a new task: its type (such as "xlrelease.ScriptTask", or a plug-in type) and
 * title.
 */
public class TaskForm {
    private String type;
    private String title;

    public Task toTask() {
        Checks.checkArgument(type != null && !type.trim().isEmpty(), "Task type is mandatory");
        Task task = Task.fromType(type);
        task.setTitle(title);
        return task;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}

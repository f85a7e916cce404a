package com.torrotro.xlrelease.views;

import java.util.ArrayList;
import java.util.List;

/**
 * The tasks that a task search found, by release; more tells whether the limit cut the result.
 */
public class TaskSearchView {
    private List<ReleaseTasks> releases = new ArrayList<>();
    private boolean more;

    /**
     * A release with the tasks of it that the search found.
     */
    public static class ReleaseTasks extends PlanItemView {
        private List<TaskFullView> tasks = new ArrayList<>();

        public List<TaskFullView> getTasks() {
            return tasks;
        }

        public void setTasks(List<TaskFullView> tasks) {
            this.tasks = tasks;
        }
    }

    public List<ReleaseTasks> getReleases() {
        return releases;
    }

    public void setReleases(List<ReleaseTasks> releases) {
        this.releases = releases;
    }

    public boolean isMore() {
        return more;
    }

    public void setMore(boolean more) {
        this.more = more;
    }
}

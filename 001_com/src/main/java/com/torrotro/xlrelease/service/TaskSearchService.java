/*
 * Contract for fetching one page of task search results for a release, filtered by given criteria.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.xlrelease.views.TaskSearchView;
import com.torrotro.xlrelease.views.TasksFilters;

public interface TaskSearchService {

    int DEFAULT_TASK_LIMIT = 30;

    TaskSearchView getTasksByRelease(TasksFilters filters, Integer page);

}

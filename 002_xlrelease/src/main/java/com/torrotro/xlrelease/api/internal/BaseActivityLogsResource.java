/*
 * Shared base for resources that expose an activity log. searchLogs reads one container's entries
 * through TriggerActivityLogsService, keeps the activity types the filters allow, and turns each
 * entry into an ActivityLogEntryView whose user UserViewConverter resolves.
 */
package com.torrotro.xlrelease.api.internal;

import com.torrotro.xlrelease.triggers.activity.TriggerActivityLogsService;
import com.torrotro.xlrelease.views.ActivityLogEntryView;
import com.torrotro.xlrelease.views.LogsFilters;
import com.torrotro.xlrelease.views.converters.UserViewConverter;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The search of an activity log, for the resources of the items that have one.
 */
public abstract class BaseActivityLogsResource {
    private final TriggerActivityLogsService activityLogsService;
    private final UserViewConverter userViewConverter;

    protected BaseActivityLogsResource(TriggerActivityLogsService activityLogsService, UserViewConverter userViewConverter) {
        this.activityLogsService = activityLogsService;
        this.userViewConverter = userViewConverter;
    }

    protected List<ActivityLogEntryView> searchLogs(String containerId, LogsFilters filters) {
        // A null filter becomes a fresh LogsFilters, so the date and type reads below always have
        // an object to call.
        LogsFilters logsFilters = filters == null ? new LogsFilters() : filters;
        // An empty type list keeps every entry, and otherwise only the listed types stay; for
        // example [TRIGGER_FAILED] keeps just the failures. An entry with no username gets a null
        // user, and the service's order is kept.
        return activityLogsService.getLogs(containerId, logsFilters.getFrom(), logsFilters.getTo()).stream()
                .filter(entry -> logsFilters.getActivityTypes().isEmpty() || logsFilters.getActivityTypes().contains(entry.getActivityType()))
                .map(entry -> new ActivityLogEntryView(entry.getEventTime(), entry.getUsername() == null ? null : userViewConverter.toUserView(entry.getUsername()),
                        entry.getActivityType(), entry.getMessage()))
                .collect(Collectors.toList());
    }
}

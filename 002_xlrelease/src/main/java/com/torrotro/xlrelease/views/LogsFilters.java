package com.torrotro.xlrelease.views;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Filters of an activity log search: the period and the kinds of activity, each left out when empty.
 */
public class LogsFilters {
    private Date from;
    private Date to;
    private List<String> activityTypes = new ArrayList<>();

    public Date getFrom() {
        return from;
    }

    public void setFrom(Date from) {
        this.from = from;
    }

    public Date getTo() {
        return to;
    }

    public void setTo(Date to) {
        this.to = to;
    }

    public List<String> getActivityTypes() {
        return activityTypes;
    }

    public void setActivityTypes(List<String> activityTypes) {
        this.activityTypes = activityTypes == null ? new ArrayList<>() : activityTypes;
    }
}

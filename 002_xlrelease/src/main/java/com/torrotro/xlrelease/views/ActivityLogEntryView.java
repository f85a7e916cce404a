/*
 * Carries one activity log entry as fields that are set once in the constructor: the event's time,
 * type and message, together with the view of the user who acted.
 */
package com.torrotro.xlrelease.views;

import java.util.Date;

/**
 * One entry of an activity log, with the user who did it.
 */
public class ActivityLogEntryView {
    /**
     * The Date given to the constructor is kept and returned as the same object, not copied, so a
     * caller that changes it changes this entry.
     */
    private final Date eventTime;
    private final UserView user;
    private final String activityType;
    private final String message;

    public ActivityLogEntryView(Date eventTime, UserView user, String activityType, String message) {
        this.eventTime = eventTime;
        this.user = user;
        this.activityType = activityType;
        this.message = message;
    }

    public Date getEventTime() {
        return eventTime;
    }

    public UserView getUser() {
        return user;
    }

    public String getActivityType() {
        return activityType;
    }

    public String getMessage() {
        return message;
    }
}

/*
 * Writes and reads trigger activity rows in the XLR_ACTIVITY_LOGS table through a JdbcTemplate.
 * log appends a row stamped with the current time and the authenticated user's name; getLogs reads
 * one trigger's rows within optional date bounds; deleteLogs removes them all. Every method first
 * passes the trigger id through Ids.normalizeId, so rows are written and queried under the same
 * form of the id.
 */
package com.torrotro.xlrelease.triggers.activity;

import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.user.User;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * The activity log of triggers: what happened to each trigger, when and by whom.
 */
@Service
public class TriggerActivityLogsService {
    /**
     * These are the strings stored in activity_type, and filters that readers apply match them
     * exactly.
     */
    public static final String TRIGGER_CREATED = "TRIGGER_CREATED";
    public static final String TRIGGER_UPDATED = "TRIGGER_UPDATED";
    public static final String TRIGGER_ENABLED = "TRIGGER_ENABLED";
    public static final String TRIGGER_DISABLED = "TRIGGER_DISABLED";
    public static final String RELEASE_CREATED = "RELEASE_CREATED";
    public static final String TRIGGER_SKIPPED = "TRIGGER_SKIPPED";
    public static final String TRIGGER_FAILED = "TRIGGER_FAILED";

    private final JdbcTemplate jdbcTemplate;

    @Autowired
    public TriggerActivityLogsService(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * The time comes from the server clock at the moment of the call rather than from the caller,
     * and the username is the name of User.AUTHENTICATED_USER at that moment.
     */
    public void log(String triggerId, String activityType, String message) {
        jdbcTemplate.update("INSERT INTO XLR_ACTIVITY_LOGS (container_id, event_time, username, activity_type, message) VALUES (?, ?, ?, ?, ?)",
                Ids.normalizeId(triggerId), new Timestamp(System.currentTimeMillis()), User.AUTHENTICATED_USER.getName(), activityType, message);
    }

    /**
     * The entries of the trigger, the newest first, between the dates when they are given.
     */
    public List<ActivityLogEntry> getLogs(String triggerId, Date from, Date to) {
        // The SQL is built in step with the arguments list: each appended condition adds exactly
        // one ? and one argument in the same order, and a mismatch would bind values to the wrong
        // placeholders.
        StringBuilder sql = new StringBuilder("SELECT event_time, username, activity_type, message FROM XLR_ACTIVITY_LOGS WHERE container_id = ?");
        List<Object> arguments = new ArrayList<>();
        arguments.add(Ids.normalizeId(triggerId));
        // Both bounds are inclusive, and a null bound leaves that side open; giving only from
        // returns every row at or after that instant.
        if (from != null) {
            sql.append(" AND event_time >= ?");
            arguments.add(new Timestamp(from.getTime()));
        }
        if (to != null) {
            sql.append(" AND event_time <= ?");
            arguments.add(new Timestamp(to.getTime()));
        }
        // Rows are ordered by their id, descending, not by event_time.
        sql.append(" ORDER BY id DESC");
        // Columns are read by position 1 to 4 in the order of the SELECT list, and the Timestamp
        // is copied into a plain Date.
        return jdbcTemplate.query(sql.toString(), (rs, row) -> new ActivityLogEntry(new Date(rs.getTimestamp(1).getTime()), rs.getString(2),
                rs.getString(3), rs.getString(4)), arguments.toArray());
    }

    /**
     * Removes every row of the trigger; TriggerService calls this after it has deleted the trigger
     * itself.
     */
    public void deleteLogs(String triggerId) {
        jdbcTemplate.update("DELETE FROM XLR_ACTIVITY_LOGS WHERE container_id = ?", Ids.normalizeId(triggerId));
    }

    /**
     * One entry of an activity log.
     */
    public static class ActivityLogEntry {
        private final Date eventTime;
        private final String username;
        private final String activityType;
        private final String message;

        public ActivityLogEntry(Date eventTime, String username, String activityType, String message) {
            this.eventTime = eventTime;
            this.username = username;
            this.activityType = activityType;
            this.message = message;
        }

        public Date getEventTime() {
            return eventTime;
        }

        public String getUsername() {
            return username;
        }

        public String getActivityType() {
            return activityType;
        }

        public String getMessage() {
            return message;
        }
    }
}

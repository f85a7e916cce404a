/*
 * Writes a release and its phases as iCalendar text. toString opens the calendar, adds an event
 * for the release and one for each phase, then closes the calendar. Every line passes through
 * escape for text values and through line, which folds long lines and ends each one with CRLF. The
 * release title names the calendar even when no event is written.
 */
package com.torrotro.xlrelease.calendar;

import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.PlanItem;
import com.torrotro.xlrelease.domain.Release;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A release as an iCalendar (RFC 5545) document: one event for the release and one for each of its
 * phases, from the start (or scheduled start) to the end (or due) date. Items without a start date
 * are left out.
 */
public class ReleaseCalendar {

    /**
     * iCalendar content lines end with CR LF.
     */
    private static final String CRLF = "\r\n";

    private final Release release;

    public ReleaseCalendar(Release release) {
        this.release = release;
    }

    @Override
    public String toString() {
        StringBuilder calendar = new StringBuilder();
        line(calendar, "BEGIN:VCALENDAR");
        line(calendar, "VERSION:2.0");
        line(calendar, "PRODID:-//Release orchestration server//Release calendar//EN");
        line(calendar, "CALSCALE:GREGORIAN");
        line(calendar, "X-WR-CALNAME:" + escape(release.getTitle()));
        addEvent(calendar, release, release.getTitle());
        // A null phase list gives a calendar that holds only the release event, if that event has
        // a start date.
        if (release.getPhases() != null) {
            for (Phase phase : release.getPhases()) {
                addEvent(calendar, phase, release.getTitle() + " / " + phase.getTitle());
            }
        }
        line(calendar, "END:VCALENDAR");
        return calendar.toString();
    }

    private void addEvent(StringBuilder calendar, PlanItem item, String summary) {
        // The actual start date wins over the scheduled one. When both are null, the item gets no
        // event at all.
        Date start = item.getStartDate() != null ? item.getStartDate() : item.getScheduledStartDate();
        if (start == null) {
            return;
        }
        Date end = item.getEndDate() != null ? item.getEndDate() : item.getDueDate();
        // A missing end, or one before the start, gives an event that starts and ends at the same
        // moment.
        if (end == null || end.before(start)) {
            end = start;
        }
        line(calendar, "BEGIN:VEVENT");
        // The item id, escaped, followed by "@release" forms the event UID.
        line(calendar, "UID:" + escape(item.getId()) + "@release");
        // The stamp is taken separately for each event, at the moment it is written.
        line(calendar, "DTSTAMP:" + format(new Date()));
        line(calendar, "DTSTART:" + format(start));
        line(calendar, "DTEND:" + format(end));
        line(calendar, "SUMMARY:" + escape(summary));
        // An empty or null description writes no DESCRIPTION line.
        if (item.getDescription() != null && !item.getDescription().isEmpty()) {
            line(calendar, "DESCRIPTION:" + escape(item.getDescription()));
        }
        line(calendar, "END:VEVENT");
    }

    private static String format(Date date) {
        // SimpleDateFormat is not thread-safe, so each call makes its own formatter. The UTC time
        // zone makes the literal 'Z' suffix true.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static String escape(String text) {
        if (text == null) {
            return "";
        }
        // The backslash is replaced first, so the backslashes added for ";" and "," are not
        // doubled. "\r\n" is replaced before "\n" and "\r", so a CRLF becomes a single "\n". For
        // example, "a,b\r\nc" becomes "a\,b\nc".
        return text.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,")
                .replace("\r\n", "\\n").replace("\n", "\\n").replace("\r", "\\n");
    }

    /**
     * Content lines longer than 75 characters are folded onto lines that start with a space.
     */
    private static void line(StringBuilder calendar, String content) {
        int limit = 75;
        // With 160 characters, the first line holds 75 of them. The remaining 85 gain a leading
        // space to make 86, which splits into 75 and then 12, so the output lines are 75, 75 and
        // 12 long.
        while (content.length() > limit) {
            calendar.append(content, 0, limit).append(CRLF);
            content = " " + content.substring(limit);
        }
        calendar.append(content).append(CRLF);
    }
}

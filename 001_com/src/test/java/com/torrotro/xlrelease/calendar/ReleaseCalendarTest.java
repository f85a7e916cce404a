package com.torrotro.xlrelease.calendar;

import com.torrotro.xlrelease.builder.PhaseBuilder;
import com.torrotro.xlrelease.builder.ReleaseBuilder;
import com.torrotro.xlrelease.domain.Release;

import java.util.Date;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ReleaseCalendarTest {

    @Test
    public void releaseAndItsScheduledPhasesBecomeEventsWithEscapedText() {
        Release release = ReleaseBuilder.newRelease().withId("Applications/Release1").withTitle("Shop, v2; final").withPhases(
                PhaseBuilder.newPhase().withId("Applications/Release1/Phase1").withTitle("Build")
                        .withScheduledStartDate(new Date(0)).withDueDate(new Date(3600_000)).build(),
                PhaseBuilder.newPhase().withId("Applications/Release1/Phase2").withTitle("Unscheduled").build()).build();
        release.setScheduledStartDate(new Date(0));
        release.setDueDate(new Date(7200_000));

        String calendar = new ReleaseCalendar(release).toString();

        assertTrue(calendar.startsWith("BEGIN:VCALENDAR\r\n") && calendar.endsWith("END:VCALENDAR\r\n"));
        assertEquals(2, calendar.split("BEGIN:VEVENT").length - 1);
        assertTrue(calendar.contains("SUMMARY:Shop\\, v2\\; final\r\n"));
        assertTrue(calendar.contains("DTSTART:19700101T000000Z\r\nDTEND:19700101T020000Z\r\n"));
        assertTrue(calendar.contains("DTEND:19700101T010000Z\r\nSUMMARY:Shop\\, v2\\; final / Build\r\n"));
    }
}

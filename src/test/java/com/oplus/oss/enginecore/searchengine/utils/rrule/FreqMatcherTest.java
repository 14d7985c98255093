package com.oplus.oss.enginecore.searchengine.utils.rrule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.enginecore.searchengine.utils.rrule.freq.FreqMatcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;

/**
 * Repeat rules of calendar events (as CalendarRepeatQuery reads them): does the event occur on a given day.
 */
@RunWith(RobolectricTestRunner.class)
public class FreqMatcherTest {
    private static final ZonedDateTime START = ZonedDateTime.of(2025, 1, 6, 9, 0, 0, 0, ZoneOffset.UTC); // a Monday

    @Before
    public void attachContext() {
        // what DmpApplication.attachBaseContext does, until the manifest names the application
        ContextUtils.attachContext(RuntimeEnvironment.getApplication());
    }

    private static boolean occursOn(String rule, int month, int day) {
        ZonedDateTime dayStart = ZonedDateTime.of(2025, month, day, 0, 0, 0, 0, ZoneOffset.UTC);
        return FreqMatcher.Factory.parse(rule).occursInRange(START, START.plusHours(1), dayStart,
                dayStart.withHour(23).withMinute(59).withSecond(59));
    }

    @Test
    public void rulesDecideTheDaysAnEventOccurs() {
        // weekly on Monday and Wednesday
        assertEquals(true, occursOn("RRULE:FREQ=WEEKLY;BYDAY=MO,WE", 1, 15));
        assertEquals(false, occursOn("RRULE:FREQ=WEEKLY;BYDAY=MO,WE", 1, 14));
        // every second day, three times: Jan 6, 8, 10
        assertEquals(true, occursOn("FREQ=DAILY;INTERVAL=2;COUNT=3", 1, 10));
        assertEquals(false, occursOn("FREQ=DAILY;INTERVAL=2;COUNT=3", 1, 9));
        assertEquals(false, occursOn("FREQ=DAILY;INTERVAL=2;COUNT=3", 1, 12));
        // monthly on the 6th until March 1st
        assertEquals(true, occursOn("FREQ=MONTHLY;INTERVAL=1;UNTIL=20250301T000000Z", 2, 6));
        assertEquals(false, occursOn("FREQ=MONTHLY;INTERVAL=1;UNTIL=20250301T000000Z", 2, 7));
        assertEquals(false, occursOn("FREQ=MONTHLY;INTERVAL=1;UNTIL=20250301T000000Z", 3, 6));
        // never before the first occurrence
        assertEquals(false, occursOn("FREQ=DAILY", 1, 5));
    }

    private static boolean occursFrom(String rule, ZonedDateTime start, ZonedDateTime end, int month, int day,
                                      int hour, int minute) {
        ZonedDateTime from = ZonedDateTime.of(2025, month, day, hour, minute, 0, 0, ZoneOffset.UTC);
        return FreqMatcher.Factory.parse(rule).occursInRange(start, end, from,
                from.withHour(23).withMinute(59).withSecond(59));
    }

    @Test
    public void lastOccurrencesPositionsAndOvernightEvents() {
        ZonedDateTime end = START.plusHours(1);
        // the last of COUNT occurrences, asked for from 09:30, while the 09:00-10:00 event runs
        assertEquals(true, occursFrom("FREQ=DAILY;COUNT=3", START, end, 1, 8, 9, 30));
        assertEquals(true, occursFrom("FREQ=MONTHLY;INTERVAL=1;COUNT=4", START, end, 4, 6, 9, 30));
        assertEquals(false, occursOn("FREQ=MONTHLY;INTERVAL=1;COUNT=4", 5, 6));
        assertEquals(true, occursFrom("FREQ=WEEKLY;BYDAY=MO;COUNT=2", START, end, 1, 13, 9, 30));
        assertEquals(false, occursOn("FREQ=WEEKLY;BYDAY=MO;COUNT=2", 1, 20));
        // the first Monday of a month that starts on a Wednesday, and the last Friday of that month
        assertEquals(true, occursOn("FREQ=MONTHLY;BYDAY=1MO", 1, 6));
        assertEquals(true, occursOn("FREQ=MONTHLY;BYDAY=-1FR", 1, 31));
        // an event from 22:00 to 01:00, asked for from the afternoon of a later day
        ZonedDateTime late = START.withHour(22);
        assertEquals(true, occursFrom("FREQ=DAILY", late, late.plusHours(3), 1, 7, 14, 0));
    }

    @Test
    public void unknownOrUnsupportedRules() {
        assertNull(FreqMatcher.Factory.parse("FREQ=HOURLY;INTERVAL=2"));
        assertNull(FreqMatcher.Factory.parse("FREQ=DAILY;INTERVAL=x"));
        assertThrows(UnSupportRuleError.class, () -> FreqMatcher.Factory.parse("FREQ=MONTHLY;BYDAY=MO;BYSETPOS=1"));
    }
}

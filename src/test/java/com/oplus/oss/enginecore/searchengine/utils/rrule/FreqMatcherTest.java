package com.oplus.oss.enginecore.searchengine.utils.rrule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.oplus.oss.common.utils.ContextUtils2;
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
        ContextUtils2.attachContext(RuntimeEnvironment.getApplication());
    }

    private static boolean occursOn(String rule, int month, int day) {
        ZonedDateTime dayStart = ZonedDateTime.of(2025, month, day, 0, 0, 0, 0, ZoneOffset.UTC);
        return FreqMatcher.Factory.parse2(rule).occursInRange(START, START.plusHours(1), dayStart,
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

    @Test
    public void unknownOrUnsupportedRules() {
        assertNull(FreqMatcher.Factory.parse2("FREQ=HOURLY;INTERVAL=2"));
        assertNull(FreqMatcher.Factory.parse2("FREQ=DAILY;INTERVAL=x"));
        assertThrows(UnSupportRuleError.class, () -> FreqMatcher.Factory.parse2("FREQ=MONTHLY;BYDAY=MO;BYSETPOS=1"));
    }
}

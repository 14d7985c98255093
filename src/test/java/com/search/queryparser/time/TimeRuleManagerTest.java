package com.search.queryparser.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

/**
 * Chinese time expressions through TimeRuleManager. The rules read LocalDateTime.now() (no clock
 * can be set), so relative ranges are checked against today.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeRuleManagerTest {
    private final TimeRuleManager manager = new TimeRuleManager();
    private final LocalDate today = LocalDate.now();
    private final LocalDate monday = today.with(DayOfWeek.MONDAY);

    private void assertOneRange(String query, String rule, LocalDate first, LocalDate last, int startIdx, int endIdx) {
        List<ParseTimeInfo> infos = manager.matchRule(query, null, null);
        assertEquals(query, 1, infos.size());
        ParseTimeInfo info = infos.get(0);
        assertEquals(query, rule, info.getRuleName());
        assertEquals(query, first.atStartOfDay(), info.getStartTime());
        assertEquals(query, last.atTime(23, 59), info.getEndTime());
        assertEquals(query, startIdx, info.getStartIdx());
        assertEquals(query, endIdx, info.getEndIdx());
    }

    @Test
    public void relativeDaysAndWeeks() {
        assertOneRange("昨天的照片", "7.1.6", today.minusDays(1), today.minusDays(1), 0, 1);
        assertOneRange("今天晚上的会", "7.1.2", today, today, 0, 3);
        assertOneRange("上周三开会", "8.3.2", monday.minusWeeks(1).plusDays(2), monday.minusWeeks(1).plusDays(2), 0, 2);
        assertOneRange("下周末", "8.3.3.0", monday.plusDays(12), monday.plusDays(13), 0, 2);
        assertOneRange("这周", "8.3.4", monday, monday.plusDays(6), 0, 1);
        assertOneRange("下下周的计划", "8.2", monday.plusWeeks(2), monday.plusWeeks(2).plusDays(6), 0, 2);
    }

    @Test
    public void absoluteDatesAndSolarTerms() {
        assertOneRange("2023年5月的照片", "3.3", LocalDate.of(2023, 5, 1), LocalDate.of(2023, 5, 31), 0, 6);
        assertOneRange("二零二三年五月三号", "1.1", LocalDate.of(2023, 5, 3), LocalDate.of(2023, 5, 3), 0, 8);
        assertOneRange("2024年冬至", "5.3.4", LocalDate.of(2024, 12, 21), LocalDate.of(2024, 12, 21), 0, 6);
    }

    @Test
    public void rangeWithConnectorIsMerged() {
        List<ParseTimeInfo> infos = manager.matchRule("2023年3月到2023年5月", null, null);
        assertEquals(1, infos.size());
        assertEquals(LocalDateTime.of(2023, 3, 1, 0, 0), infos.get(0).getStartTime());
        assertEquals(LocalDateTime.of(2023, 5, 31, 23, 59), infos.get(0).getEndTime());
        assertEquals("MERGEDATE", infos.get(0).getMatchType());
    }

    @Test
    public void matchFreedByALosingOverlapIsKept() {
        // "下个月初" beats "下个月" but loses to "初春"; once it is dropped, "下个月" no longer conflicts.
        LocalDate nextMonth = today.withDayOfMonth(1).plusMonths(1);
        List<ParseTimeInfo> infos = manager.matchRule("下个月初春游的照片", null, null);
        assertTrue(infos.toString(), infos.stream().anyMatch(info -> "9.3".equals(info.getRuleName())
                && nextMonth.atStartOfDay().equals(info.getStartTime())));
    }
}

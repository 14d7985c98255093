package com.search.queryparser.utils;

import com.search.queryparser.time.ParseTimeInfo;
import com.search.queryparser.time.TimeRuleManager;

import java.util.List;

/**
 * Finds the time expressions of a gallery keyword: each becomes a date range plus a time term, and
 * the keyword without them is kept as queryAfterDeleteTime.
 */
public class RangeTimeDetector {
    private static final RangeTimeDetector INSTANCE = new RangeTimeDetector();

    private final TimeRuleManager timeRuleManager = new TimeRuleManager();

    public static RangeTimeDetector getInstance() {
        return INSTANCE;
    }

    /**
     * The first time term is ANDed with the query and the others ORed with it ("&($n|$n+1)").
     */
    public TimeRangeList detect(String keyword) {
        TimeRangeList timeRangeList = new TimeRangeList();
        // its caller is GalleryCustomStrategy, so the gallery time rules apply
        List<ParseTimeInfo> timeInfos = timeRuleManager.matchRule(keyword, DataUtils.INDEX_NAME_GALLERY, null);
        // matchRule sorts by time; keep the text order
        timeInfos.sort((a, b) -> a.getStartIdx() - b.getStartIdx());
        for (int i = 0; i < timeInfos.size(); i++) {
            TimeRange timeRange = TimeRangeConverter.INSTANCE.parseTimeInfo2TimeRange(timeInfos.get(i), keyword);
            timeRangeList.addDateRange(timeRange);
            timeRangeList.addPreProcessTerm(timeRange.getEntity());
            timeRangeList.addOperators(i == 0 ? '&' : '|');
        }
        StringBuilder rest = new StringBuilder(keyword);
        for (int i = timeInfos.size() - 1; i >= 0; i--) {
            rest.delete(timeInfos.get(i).getStartIdx(), Math.min(timeInfos.get(i).getEndIdx() + 1, rest.length()));
        }
        timeRangeList.setQueryAfterDeleteTime(rest.toString().trim());
        return timeRangeList;
    }
}

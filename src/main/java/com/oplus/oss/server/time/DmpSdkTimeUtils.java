/*
 * Turns a query parser's time ranges into TimeEntity lists, one inner list per sentence. While
 * doing so it rewrites each sentence's analyzed terms so that runs of terms spelling a time word
 * become one time-tagged term. buildTimeEntitiesList pairs the two input lists by index, runs
 * mergeTerm once per range text, then sends each range through timeRangeToTimeEntity. That method
 * reads a code from the range's extra bundle and picks one of three builders, which decide which
 * of the year, month and day pairs to keep. All members are static, and only constants are shared.
 */
package com.oplus.oss.server.time;

import android.os.BaseBundle;
import android.util.Pair;

import com.oplus.oss.common.utils.DmpLog;
import com.search.queryparser.queryanalyzer.AnalyzedTerm;
import com.search.queryparser.utils.TimeRange;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class DmpSdkTimeUtils {
    private static final String TAG = "DmpSdkTimeUtils";
    /**
     * Class label passed to AnalyzedTerm for every term built by toTimeTerm.
     */
    private static final String TIME_WORD_CLZ = "t";
    private static final String TIME_TAG = "time";
    /**
     * Codes read from the extra bundle under BUNDLE_KEY_CUSTOM_TIME_EXTRACT: 1001 drops the year,
     * and 1002 drops both year and month.
     */
    private static final int CUSTOM_TIME_CANCEL_YEAR_TIME_LIMIT = 1001;
    private static final int CUSTOM_TIME_CANCEL_YEAR_AND_MONTH_TIME_LIMIT = 1002;
    private static final String BUNDLE_KEY_CUSTOM_TIME_EXTRACT = "custom_time_extract";

    /**
     * Arithmetic mean of the weights of terms from..to, both ends inclusive, or 0 when to < from.
     * Example: weights 0.2, 0.4 and 0.6 with from=0 and to=2 give 1.2 / 3 = 0.4.
     */
    private static Double averageWeight(List<AnalyzedTerm> terms, int from, int to) {
        if (to - from < 0) {
            return 0D;
        }
        Double weight = 0D;
        for (int i = from; i <= to; i++) {
            weight += terms.get(i).getWeight();
        }
        return weight / ((to - from) + 1);
    }

    /**
     * 构建时间实体列表
     *
     * @param timeRangesList 时间范围
     * @return 时间实体列表
     */
    public static List<List<TimeEntity>> buildTimeEntitiesList(List<List<TimeRange>> timeRangesList,
            List<List<AnalyzedTerm>> analyzedTermsList) {
        // The two lists are paired by index, so any missing, empty or unequal-sized input returns
        // null instead of a partial result.
        if (timeRangesList == null || timeRangesList.isEmpty() || analyzedTermsList == null
                || analyzedTermsList.isEmpty() || timeRangesList.size() != analyzedTermsList.size()) {
            DmpLog.info(TAG, "buildTimeEntitiesList return null");
            return null;
        }
        int size = timeRangesList.size();
        List<List<TimeEntity>> result = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            List<TimeRange> timeRanges = timeRangesList.get(i);
            List<AnalyzedTerm> analyzedTerms = analyzedTermsList.get(i);
            // One bare time term is built for each range, from the range's entity text.
            List<AnalyzedTerm> timeTerms = timeRanges.stream()
                    .map(timeRange -> toTimeTerm(timeRange.getEntity()))
                    .collect(Collectors.toList());
            // Each merge works on the output of the previous one, so several time words in one
            // sentence are collapsed in turn.
            for (AnalyzedTerm timeTerm : timeTerms) {
                analyzedTerms = mergeTerm(analyzedTerms, timeTerm);
            }
            // The merged terms are written back into the caller's analyzedTermsList, which must
            // therefore support set.
            analyzedTermsList.set(i, analyzedTerms);
            // Ranges that convert to null are filtered out, so an inner list may be shorter than
            // its ranges or empty. An empty list is still added, which keeps result indexes
            // aligned with the input.
            List<TimeEntity> mainList = timeRanges.stream().map(DmpSdkTimeUtils::timeRangeToTimeEntity)
                    .filter(Objects::nonNull).collect(Collectors.toList());
            result.add(mainList);
        }
        return result;
    }

    /**
     * The year pair is always copied. When the range spans Jan 1 to Dec 31, only the year is kept;
     * otherwise month and day are added too. TimeNerInfo setters turn pairs with non-positive
     * bounds into null.
     */
    private static TimeEntity fullTimeRangeToTimeEntity(TimeRange timeRange) {
        TimeEntity timeEntity;
        if (timeRange == null) {
            DmpLog.report(TAG, "fullTimeRangeToTimeEntity: range is null");
            return null;
        }
        if (isCompleteYear(timeRange)) {
            TimeNerInfo info = new TimeNerInfo(timeRange.getEntity());
            info.setYearRange(new Pair<>(timeRange.getYearRange().first, timeRange.getYearRange().second));
            timeEntity = new TimeEntity(timeRange.getEntity(), info);
        } else {
            TimeNerInfo info = new TimeNerInfo(timeRange.getEntity());
            info.setYearRange(new Pair<>(timeRange.getYearRange().first, timeRange.getYearRange().second));
            info.setMonthRange(new Pair<>(timeRange.getMonthRange().first, timeRange.getMonthRange().second));
            info.setDayRange(new Pair<>(timeRange.getDayRange().first, timeRange.getDayRange().second));
            timeEntity = new TimeEntity(timeRange.getEntity(), info);
        }
        return timeEntity;
    }

    /**
     * Returns true when the range starts on day 1 and ends on the last day of its ending month.
     * Example: day (1,30) with month (6,6) gives true.
     */
    private static boolean isCompleteMonth(TimeRange range) {
        if (range == null) {
            DmpLog.report(TAG, "isCompleteMonth: range is null");
            return false;
        }
        return range.getDayRange() != null && range.getDayRange().first == 1 && range.getMonthRange() != null
                && isLastDayInMonth(range.getDayRange().second, range.getMonthRange().second);
    }

    /**
     * Checks by field values alone that the range runs from month 1 day 1 to month 12 day 31.
     */
    private static boolean isCompleteYear(TimeRange range) {
        if (range == null) {
            DmpLog.report(TAG, "isCompleteYear: range is null");
            return false;
        }
        return range.getMonthRange() != null && range.getMonthRange().first == 1 && range.getMonthRange().second == 12
                && range.getDayRange() != null && range.getDayRange().first == 1 && range.getDayRange().second == 31;
    }

    /**
     * February accepts 28 or more because the year is not known here, so leap years still count.
     * Months outside 1..12 are logged and yield false.
     */
    private static boolean isLastDayInMonth(int day, int month) {
        switch (month) {
            case 2:
                return day >= 28;
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                return day == 31;
            case 4:
            case 6:
            case 9:
            case 11:
                return day == 30;
            default:
                DmpLog.error(TAG, "month over limit, month=" + month + ", day=" + day);
                return false;
        }
    }

    /**
     * Builds a new list in which each run of consecutive terms whose joined words exactly equal
     * the time word is replaced by one merged term. Example: terms ["Mar","ch","1st"] with word
     * "March": at i=0 "Mar" is a prefix, and "March" matches at j=1, so a merged term with the
     * mean weight of terms 0..1 is added and i becomes 1. Then "1st" is copied unchanged.
     */
    private static List<AnalyzedTerm> mergeTerm(List<AnalyzedTerm> analyzedTerms, AnalyzedTerm timeTerm) {
        String word = timeTerm.getWord();
        // A null or empty word returns the input list itself, not a copy.
        if (word == null || word.isEmpty()) {
            return analyzedTerms;
        }
        List<AnalyzedTerm> newAnalyzedTerms = new ArrayList<>();
        int len = analyzedTerms.size();
        for (int i = 0; i < len; i++) {
            boolean flag = false;
            StringBuilder rawWordBuffer = new StringBuilder();
            for (int j = i; j < len; j++) {
                rawWordBuffer.append(analyzedTerms.get(j).getWord());
                // The run from i can no longer match once the joined text is longer than the word
                // or stops being its prefix.
                if (rawWordBuffer.length() > timeTerm.getWord().length() ||
                        !word.startsWith(rawWordBuffer.toString())) {
                    // joined words no longer form a prefix of the time word
                    break;
                }
                if (rawWordBuffer.toString().equals(word)) {
                    flag = true;
                    AnalyzedTerm mergedTerm = toTimeTerm(word);
                    mergedTerm.setWeight(averageWeight(analyzedTerms, i, j));
                    // The merged term takes the tag set of the last term in the run, with the time
                    // tag added.
                    HashSet<String> tags = analyzedTerms.get(j).getTags();
                    tags.add(TIME_TAG);
                    mergedTerm.setTags(tags);
                    newAnalyzedTerms.add(mergedTerm);
                    // Together with the loop's i++, this resumes scanning after the run, so
                    // matches never overlap.
                    i = j;
                    break;
                }
            }
            // When no run starts at i, the original term is kept in place.
            if (!flag) {
                newAnalyzedTerms.add(analyzedTerms.get(i));
            }
        }
        return newAnalyzedTerms;
    }

    /**
     * Ranges without an extra bundle, or whose bundle lacks the code (read as -1) or holds another
     * value, get the full year/month/day conversion.
     */
    private static TimeEntity timeRangeToTimeEntity(TimeRange timeRange) {
        if (timeRange == null) {
            DmpLog.report(TAG, "timeRangeToTimeEntity: range is null");
            return null;
        }
        BaseBundle extra = timeRange.getExtra();
        if (extra == null) {
            return fullTimeRangeToTimeEntity(timeRange);
        }
        int customTimeCode = extra.getInt(BUNDLE_KEY_CUSTOM_TIME_EXTRACT, -1);
        DmpLog.debug(TAG, "customTimeCode=" + customTimeCode);
        switch (customTimeCode) {
            case CUSTOM_TIME_CANCEL_YEAR_AND_MONTH_TIME_LIMIT:
                return withoutYearAndMonthRangeToTimeEntity(timeRange);
            case CUSTOM_TIME_CANCEL_YEAR_TIME_LIMIT:
                return withoutYearRangeToTimeEntity(timeRange);
            default:
                return fullTimeRangeToTimeEntity(timeRange);
        }
    }

    /**
     * Weight and the integer fields start at 0; mergeTerm overwrites the weight with the run's
     * average.
     */
    private static AnalyzedTerm toTimeTerm(String s) {
        AnalyzedTerm analyzedTerm = new AnalyzedTerm(s, 0D, 0, 0, false, TIME_WORD_CLZ);
        analyzedTerm.addTag(TIME_TAG);
        return analyzedTerm;
    }

    /**
     * Keeps only the day pair, leaving year and month null.
     */
    private static TimeEntity withoutYearAndMonthRangeToTimeEntity(TimeRange timeRange) {
        if (timeRange == null) {
            DmpLog.report(TAG, "withoutYearAndMonthRangeToTimeEntity: range is null");
            return null;
        }
        TimeNerInfo info = new TimeNerInfo(timeRange.getEntity());
        info.setDayRange(new Pair<>(timeRange.getDayRange().first, timeRange.getDayRange().second));
        return new TimeEntity(timeRange.getEntity(), info);
    }

    /**
     * Keeps the month pair. When the range covers a whole month, the day pair is dropped;
     * otherwise it is added.
     */
    private static TimeEntity withoutYearRangeToTimeEntity(TimeRange timeRange) {
        TimeEntity timeEntity;
        if (timeRange == null) {
            DmpLog.report(TAG, "withoutYearRangeToTimeEntity: range is null");
            return null;
        }
        if (isCompleteMonth(timeRange)) {
            TimeNerInfo info = new TimeNerInfo(timeRange.getEntity());
            info.setMonthRange(new Pair<>(timeRange.getMonthRange().first, timeRange.getMonthRange().second));
            timeEntity = new TimeEntity(timeRange.getEntity(), info);
        } else {
            TimeNerInfo info = new TimeNerInfo(timeRange.getEntity());
            info.setMonthRange(new Pair<>(timeRange.getMonthRange().first, timeRange.getMonthRange().second));
            info.setDayRange(new Pair<>(timeRange.getDayRange().first, timeRange.getDayRange().second));
            timeEntity = new TimeEntity(timeRange.getEntity(), info);
        }
        return timeEntity;
    }
}

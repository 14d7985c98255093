/*
 * Collects ranked hits for a free-text query from an index's metadata records. collectResults
 * normalises the input, then picks a sequence of lookups by locale and input shape: exact matches
 * on Com columns, then pattern matches on title, breadcrumb, pinyin or summary fields. Each lookup
 * raises the rank of the records it finds by a weight-based boost. All lookups on one instance
 * share resultsById, so order matters: mergeResults skips a record that an earlier lookup has
 * already stored. Static helpers classify characters, strip separators and find unusual character
 * ranges.
 */
package com.oplus.oss.enginecore.searchengine.recallstrategy;

import android.graphics.Point;
import android.text.TextUtils;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.config.IndexConfig;
import com.oplus.oss.enginecore.base.FieldStore;
import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.explainvalue.HighlightParser;
import com.oplus.oss.enginecore.searchengine.syntax.SyntaxRequest;
import com.oplus.oss.enginecore.storageengine.DatabaseManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchSettingsUtil {
    /**
     * Matches runs of characters outside U+4E00..U+9FD5, used to locate non-Chinese spans.
     */
    public static final Pattern nonChinesePattern = Pattern.compile("[^\\u4E00-\\u9FD5]+");
    /**
     * Matches runs of characters that are not ASCII letters or digits, Chinese in that range,
     * ASCII punctuation or whitespace.
     */
    public static final Pattern nonNormalCharPattern = Pattern.compile("[^a-zA-Z0-9\\u4E00-\\u9FD5\\p{Punct}\\s]+");
    private static final String TAG = "SearchSettingsUtil";
    /**
     * Entries are regular expressions fed to replaceAll, which is why * and . are
     * backslash-escaped.
     */
    public static final String[] punctuationTokens;
    public static final String[] separatorTokens;
    public static final Pattern combiningMarkPattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
    public static final String[] titleFields = { "data_title", "data_title_normalized", "breadCrumbs"};
    public static final String[] titleOnlyFields = { "data_title", "data_title_normalized"};
    public static final String[] breadCrumbFields = { "breadCrumbs"};
    public static final String[] pinyinFields = { "first_pinyin_title", "whole_pinyin_title", "first_pinyin_breadCrumbs", "whole_pinyin_breadCrumbs" };
    public static final String[] summaryFields = { "data_keywords", "data_summary_on", "data_summary_on_normalized", "data_summary_off", "data_summary_off_normalized"};
    public static final Integer titleWeight = 9;

    public static final Integer breadCrumbWeight = 7;
    public static final Integer keywordWeight = 3;

    /**
     * Per-field weights for exact matches. The initializer reads the weight constants, so they
     * must stay declared above this map or it would store nulls. Fields not listed here count as
     * 0.
     */
    public static final Map<String, Integer> fieldWeights = new HashMap<String, Integer>() {
        {
            put("data_title", getTitleWeight());
            put("data_title_normalized", getTitleWeight());
            put("breadCrumbs", getBreadCrumbWeight());
            put("data_keywords", getKeywordWeight());
            put("data_entries", getKeywordWeight());
        }
    };
    /**
     * Levels in the order collectResults uses them: 9 for exact title matches, 7, 3, then 1 for
     * summaries on longer Chinese input. Like the map above, this depends on the constants already
     * being set.
     */
    public static final int[] fieldWeightLevels = {titleWeight, breadCrumbWeight, keywordWeight, 1};

    public final SearchContext searchContext;
    /**
     * -1 marks the rank field id as not yet looked up.
     */
    public short cachedRankFieldId = -1;

    /**
     * Records found so far, keyed by FieldStore.size(); nothing here clears it, so one instance
     * keeps accumulating across calls.
     */
    public Map<Integer, FieldStore> resultsById = new HashMap<>();

    static {
        punctuationTokens = new String[] { "'", "\"", "\\*", "＊", "-", "_", " ", "。", "\\."};
        separatorTokens = new String[] { "'", "\"", "\\*", "＊", "-", "_" };
    }

    public SearchSettingsUtil(SearchContext searchContext) {
        this.searchContext = searchContext;
    }

    public static Integer getBreadCrumbWeight() {
        return breadCrumbWeight;
    }

    public static Integer getKeywordWeight() {
        return keywordWeight;
    }

    public static Integer getTitleWeight() {
        return titleWeight;
    }

    /**
     * Returns null for null or blank input. In a Chinese locale it removes every run of ASCII
     * punctuation and whitespace, inner ones too, so Wi-Fi 设置 becomes WiFi设置; elsewhere it only
     * trims.
     */
    public static String normalizeText(boolean isChineseLocale, String raw) {
        if (TextUtils.isEmpty(raw) || TextUtils.isEmpty(raw.trim()))
            return null;
        if (isChineseLocale)
            return raw.replaceAll("[\\p{Punct}\\s]+", "");
        return raw.trim();
    }

    /**
     * Acts only in a Chinese locale on non-blank input; otherwise raw comes back unchanged.
     * Patterns are removed in turn from the trimmed text, and if any removal leaves nothing, raw
     * is returned. So Wi-Fi gives WiFi, while 5G-网络 stays as it is.
     */
    public static String removeTokens(boolean isChineseLocale, String raw, String[] patterns) {
        if (!isChineseLocale || TextUtils.isEmpty(raw) || TextUtils.isEmpty(raw.trim()))
            return raw;
        String result = raw.trim();
        for (String pattern : patterns) {
            result = result.replaceAll(pattern, "");
            if (TextUtils.isEmpty(result))
                return raw;
        }
        // only use the stripped text when it is purely Chinese or purely Latin letters
        if (isAllChinese(result) || isAllLetters(result))
            return result;
        return raw;
    }

    /**
     * Returns start and end-exclusive ranges of non-Chinese runs as Points, passed through
     * HighlightParser.merge; ab设置1 gives (0,2) and (4,5). Null or empty input yields an empty
     * list.
     */
    public static List<Point> findNonChineseRanges(String substring) {
        List<Point> points = new ArrayList<>();
        if (substring == null || TextUtils.isEmpty(substring)) {
            DmpLog.debug(TAG, "findNonChinese , substring is empty");
            return points;
        }
        Matcher matcher = nonChinesePattern.matcher(substring);
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            points.add(new Point(start, end));
        }
        points = HighlightParser.merge(points);
        DmpLog.debug(TAG, "findNonChinese , points = " + DmpLog.sanitize(points));
        return points;
    }

    /**
     * Same approach with nonNormalCharPattern, so café! gives (3,4).
     */
    public static List<Point> findNonNormalCharRanges(String substring) {
        List<Point> points = new ArrayList<>();
        if (substring == null || TextUtils.isEmpty(substring)) {
            DmpLog.debug(TAG, "findNonNormalChar , substring is empty");
            return points;
        }
        Matcher matcher = nonNormalCharPattern.matcher(substring);
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            points.add(new Point(start, end));
        }
        points = HighlightParser.merge(points);
        DmpLog.debug(TAG, "findNonNormalChar , points = " + points);
        return points;
    }

    // 2: Chinese, 3: digit, 1: Latin letter, 4: other
    public static int classifyChar(char c) {
        if (c >= '一' && c <= '龥')
            return 2;
        if (isDigit(c))
            return 3;
        if (isLetter(c))
            return 1;
        return 4;
    }

    public static boolean isChineseLocale() {
        return "zh".equals(Locale.getDefault().getLanguage());
    }

    /**
     * Trims first and requires every remaining char to classify as Chinese, so blank input is
     * false and an inner space makes it false.
     */
    public static boolean isAllChinese(String s) {
        if (TextUtils.isEmpty(s) || TextUtils.isEmpty(s.trim()))
            return false;
        char[] chars = s.trim().toCharArray();
        for (char c : chars) {
            if (classifyChar(c) != 2)
                return false;
        }
        return true;
    }

    public static boolean isLetter(char c) {
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
    }

    public static boolean isDigit(char c) {
        return (c >= '0' && c <= '9');
    }

    public static boolean isAllLetters(String s) {
        if (TextUtils.isEmpty(s) || TextUtils.isEmpty(s.trim()))
            return false;
        char[] chars = s.trim().toCharArray();
        for (char c : chars) {
            if (classifyChar(c) != 1)
                return false;
        }
        return true;
    }

    /**
     * Forces the Chinese-locale path of removeTokens, so quotes, asterisks, hyphens and
     * underscores are stripped only when the result is purely Chinese or purely letters.
     */
    public static String removeSeparators(String raw) {
        return removeTokens(true, raw, separatorTokens);
    }

    /**
     * Escapes % and _ with a backslash, builds a LIKE clause over the fields, queries the index
     * and merges the hits at the given weight. A null record list adds nothing.
     */
    public final void addLikeResultsToList(List<FieldStore> resultList, String rawInput, String[] fields, int weight) {
        SyntaxRequest syntaxRequest = this.searchContext.getSyntaxRequest();
        int indexId = syntaxRequest.getIndexID();
        rawInput = rawInput.replace("%", "\\%").replace("_", "\\_");
        // 构建查询参数
        final String likeClause = SearchPatternUtils.buildDoubleLikeWhereClause(rawInput, fields);
        // Two arguments per field; this count must equal the placeholders in likeClause for the
        // query to bind.
        final String[] likeArguments = SearchPatternUtils.buildTermPatterns(rawInput, fields.length * 2);
        // 查询数据
        List<FieldStore> records = DatabaseManager.getInstance().getMetaRecordsByString(indexId, likeClause, likeArguments);
        if (records == null)
            return;
        mergeResults(indexId, records, weight, resultList);
    }

    /**
     * Appends each record whose key is not yet in resultsById and boosts its rank, so rank 10.0
     * with weight 7 becomes 3584010.0. Records already present are neither boosted nor appended
     * again. The rank value is assumed to be a Double.
     */
    public final void mergeResults(int indexId, List<FieldStore> records, int fieldWeight, List<FieldStore> resultList) {
        IndexConfig indexConfig = ConfigManager.getInstance().getIndexConfig(indexId);
        for (FieldStore record : records) {
            int recordId = record.size();
            if (resultsById.get(recordId) != null)
                continue;
            // rank += 512000 * weight
            short rankFieldId = (short) indexConfig.getStoreFieldId("rank");
            record.putFieldValue(rankFieldId, (Double)record.getFieldValue(rankFieldId) + 512000.0d * fieldWeight);
            resultList.add(record);
            resultsById.put(recordId, record);
        }
    }

    // keeps, per record id, the record with the highest computed rank
    public final void mergeLikeResultsList(List<FieldStore> records, int substringPenalty, int fieldWeight) {
        short rankFieldId = getRankFieldId();
        if (records == null)
            return;
        for (FieldStore fieldStore: records) {
            int seqId = fieldStore.size();
            // Example: on data_title with weight 9, addEqualsResultsToList passes the map weight 9
            // as substringPenalty, giving 4608000 + 460800 + rank.
            double newRank = 512000.0d * fieldWeight + 51200.0d * substringPenalty + (Double)fieldStore.getFieldValue(rankFieldId);

            // The stored rank must be strictly lower to be replaced, so ties keep the earlier
            // record. A losing record's rank is left untouched, and only resultsById changes.
            if (resultsById.get(seqId) != null && ((Double)resultsById.get(Integer.valueOf(seqId)).getFieldValue(rankFieldId)).doubleValue() >= newRank)
                continue;
            fieldStore.putFieldValue(rankFieldId, Double.valueOf(newRank));
            resultsById.put(fieldStore.size(), fieldStore);
        }
    }

    /**
     * Escapes % and _ with a backslash, then queries with a clause and per-field patterns from
     * SearchPatternUtils, passing isChineseInput through. The hits are merged via mergeResults at
     * the given weight.
     */
    public final void addMatchResultsToList(List<FieldStore> resultList, String rawInput, String[] fields, int weight, boolean isChineseInput) {
        SyntaxRequest syntaxRequest = this.searchContext.getSyntaxRequest();
        int indexId = syntaxRequest.getIndexID();
        rawInput = rawInput.replace("%", "\\%").replace("_", "\\_");
        // 构建查询参数
        final String whereClause = SearchPatternUtils.buildWhereClause(rawInput, fields);
        final String[] terms = SearchPatternUtils.buildFieldPatterns(rawInput, isChineseInput, false, fields);
        // 查询数据
        List<FieldStore> records = DatabaseManager.getInstance().getMetaRecordsByString(indexId, whereClause, terms);
        if (records == null)
            return;
        mergeResults(indexId, records, weight, resultList);
    }

    /**
     * Strips separators, then queries each field's Com column for exact equality and folds the
     * hits into resultsById by rank. Afterwards every value in resultsById, including records from
     * earlier calls on this instance, is appended to resultList.
     */
    public final void addEqualsResultsToList(List<FieldStore> resultList, String rawInput, String[] fields, int weight) {
        SyntaxRequest syntaxRequest = this.searchContext.getSyntaxRequest();
        int indexId = syntaxRequest.getIndexID();
        rawInput = removeSeparators(rawInput);
        if (TextUtils.isEmpty(rawInput))
            return;
        for (String field : fields) {
            String whereClause = field + "Com = ? ";
            String[] terms = new String[1];
            Arrays.fill(terms, rawInput);
            List<FieldStore> records = DatabaseManager.getInstance().getMetaRecordsByString(indexId, whereClause, terms);
            int fieldWeight = fieldWeights.getOrDefault(field, Integer.valueOf(0)).intValue();
            mergeLikeResultsList(records, fieldWeight, weight);
        }
        resultList.addAll(this.resultsById.values());
    }

    /**
     * Caches the rank store-field id per instance; if the lookup itself returns -1, nothing is
     * cached and the lookup repeats on the next call.
     */
    public final short getRankFieldId() {
        if (this.cachedRankFieldId >= 0)
            return this.cachedRankFieldId;
        IndexConfig indexConfig = ConfigManager.getInstance().getIndexConfig(this.searchContext.getSyntaxRequest().getIndexID());
        this.cachedRankFieldId = (short) indexConfig.getStoreFieldId("rank");
        return this.cachedRankFieldId;
    }

    /**
     * Skips sources over 100 chars, or those blank after normalizeText. Exact title matches run
     * first, so they claim records before the later lookups reach them in mergeResults.
     */
    public void collectResults(String source, List<FieldStore> resultList) {
        if (source.length() > 100)
            return;
        boolean isCN = isChineseLocale();
        String text = normalizeText(isCN, source);
        if (TextUtils.isEmpty(text))
            return;
        addEqualsResultsToList(resultList, text, titleFields, fieldWeightLevels[0]);
        addMatchResultsToList(resultList, text, titleOnlyFields, fieldWeightLevels[1], isCN);
        boolean isAllLetters = text.matches("[a-zA-Z]+");
        // Outside a Chinese locale: spaced title patterns, breadcrumbs and LIKE on summaries. A
        // Chinese locale with pure ASCII letters searches the pinyin fields. Other Chinese input
        // searches breadcrumbs, and summaries only when the raw source is longer than 3 chars.
        if (!isCN) {
            addTitleResultsToList(resultList, text, fieldWeightLevels[1]);
            addMatchResultsToList(resultList, text, breadCrumbFields, fieldWeightLevels[2], isCN);
            addLikeResultsToList(resultList, text, summaryFields, fieldWeightLevels[2]);
        } else if (isAllLetters) {
            addMatchResultsToList(resultList, text, pinyinFields, fieldWeightLevels[1], true);
            addMatchResultsToList(resultList, text, breadCrumbFields, fieldWeightLevels[2], isCN);
        } else {
            addMatchResultsToList(resultList, text, breadCrumbFields, fieldWeightLevels[2], isCN);
            if (source.length() > 3)
                addMatchResultsToList(resultList, text, summaryFields, fieldWeightLevels[3], true);
        }
    }

    /**
     * Works like addMatchResultsToList over all title fields, but with patterns from
     * buildSpacedFieldPatterns.
     */
    public final void addTitleResultsToList(List<FieldStore> resultList, String rawInput, int weight) {
        SyntaxRequest syntaxRequest = this.searchContext.getSyntaxRequest();
        int indexId = syntaxRequest.getIndexID();
        rawInput = rawInput.replace("%", "\\%").replace("_", "\\_");
        final String whereClause = SearchPatternUtils.buildWhereClause(rawInput, titleFields);
        final String[] terms = SearchPatternUtils.buildSpacedFieldPatterns(rawInput, titleFields);
        // 查询数据
        List<FieldStore> records = DatabaseManager.getInstance().getMetaRecordsByString(indexId, whereClause, terms);
        if (records == null)
            return;
        mergeResults(indexId, records, weight, resultList);
    }
}

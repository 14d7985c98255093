/*
 * Splits search queries into terms through the native analyzer held by ResourceManager and adds
 * extra data to each term: stop-word flags, replacement word classes for gallery queries, and tags
 * from the English custom dictionary. Each entry point first gets the DAUtil instance and returns
 * null when it is missing, then resolves the dictionary path from the language and sender package.
 * The two queriesAnalyze overloads also run the shared time-rule matcher on every query and return
 * terms and time ranges as parallel lists. simpleKeywordsExtract and simpleNewAnalyze handle a
 * single query, add no time data and return an AnalyzedQuery whose second list is always empty.
 */
package com.search.queryparser.queryanalyzer;

import android.util.Pair;

import com.search.queryparser.init.DAUtil;
import com.search.queryparser.init.DictData;
import com.search.queryparser.init.ResourceManager;
import com.search.queryparser.normalizer.DefaultNormalizer;
import com.search.queryparser.time.TimeRuleManager;
import com.search.queryparser.utils.ASCUtil;
import com.search.queryparser.utils.DataUtils;
import com.search.queryparser.utils.DictConfigSpUtils;
import com.search.queryparser.utils.EnCustomDictTrie;
import com.search.queryparser.utils.QpLog;
import com.search.queryparser.utils.TextUtils;
import com.search.queryparser.utils.TimeRange;
import com.search.queryparser.utils.TimeRangeConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class QueryAnalyzer {
    private static final String TAG = QueryAnalyzer.class.getSimpleName();
    private static final String PKG_NAME_GALLERY = "com.coloros.gallery3d";
    private static final String COMMAND_ANALYZE = "COMMAND_GALLERY_QUERY_ANALYZE";
    private static final String EN_WORD_CLASS = "eng";

    /**
     * One static matcher serves every call and every worker thread of the parallel streams below,
     * so matchRule is called concurrently.
     */
    private static final TimeRuleManager mTimeRuleManager = new TimeRuleManager();

    private static final String INNER_STOP_WORDS_TAG = "inner_stopword";
    private static final String TIME_TAG = "time";
    private static final String INNER_SENSITIVE_TAG = "inner_sensitive";

    /**
     * Returns null only when no DAUtil is available. Otherwise both lists of the pair hold one
     * entry per query, in query order.
     */
    public static Pair<List<List<AnalyzedTerm>>, List<List<TimeRange>>> queriesAnalyze(List<String> queryList,
            String language, String senderPkg) {
        DAUtil instance = ResourceManager.getInstance().getDAUtil();
        String nativeSource;
        if (instance == null) {
            QpLog.w(TAG, "mDAUtil is null");
            return null;
        }
        // The path is resolved once per call and passed to the native analyzer for every query in
        // the batch.
        nativeSource = DictConfigSpUtils.getInstance().getFullDictFilesPath(language, senderPkg);
        QpLog.d(TAG, "nativeSource is :" + nativeSource);
        final String finalNative = nativeSource;
        // Both lists are synchronized because the parallel stream appends to them from several
        // threads; forEachOrdered appends in the queries' order, so entry i answers query i.
        List<List<TimeRange>> timeWrapperInfo = Collections.synchronizedList(new ArrayList<>());
        List<List<AnalyzedTerm>> nativeAnalyzes = Collections.synchronizedList(new ArrayList<>());
        queryList.stream().parallel().forEachOrdered(tmp -> {
            AnalyzedTerm[] analyze = instance.simpleAnalyze(tmp, finalNative, senderPkg);
            if (analyze == null) {
                QpLog.w(TAG, "[queriesAnalyze] analyzedTerms is null");
                nativeAnalyzes.add(new ArrayList<>());
            } else {
                // The stop-word, word-class and tag steps work on the full term array. Truncation
                // to getMaxTermLen happens only when the list is stored, so with a limit of 8 and
                // 12 terms the last 4 are processed but dropped.
                setChineseStopWordFlag(analyze);
                // convert word class from raw data
                updateWordClass(analyze, senderPkg);
                addEnDictTags(Arrays.asList(analyze));
                nativeAnalyzes.add(Arrays.asList(analyze).stream().limit(ResourceManager.getInstance().getMaxTermLen()).collect(Collectors.toList()));
            }
            // Time rules run on the raw query text even when segmentation returned null, so the
            // time list also gets one entry for every query.
            List timeInfos = mTimeRuleManager.matchRule(tmp, DataUtils.callingPkgToIndex(senderPkg), senderPkg);
            QpLog.d(TAG, "[queriesAnalyze] query " + tmp + ", parseTimeInfos " + timeInfos);
            timeWrapperInfo.add(TimeRangeConverter.INSTANCE.parseTimeInfos2TimeRanges(timeInfos, tmp));
        });
        return new Pair<>(nativeAnalyzes, timeWrapperInfo);
    }

    /**
     * With null or empty rules this delegates to the plain overload and skips normalization.
     * Otherwise every query is normalized first, and both segmentation and time matching see the
     * normalized text. The caller's list is not modified, because only the local reference is
     * reassigned.
     */
    public static Pair<List<List<AnalyzedTerm>>, List<List<TimeRange>>> queriesAnalyze(List<String> queryList,
            List<String> rules, String language, String senderPkg) {
        if ((rules == null) || (rules.isEmpty())) {
            return queriesAnalyze(queryList, language, senderPkg);
        }
        DAUtil instance = ResourceManager.getInstance().getDAUtil();
        String nativeSource;
        if (instance == null) {
            QpLog.w(TAG, "mDAUtil is null");
            return null;
        }
        DefaultNormalizer normalizer = new DefaultNormalizer(rules);
        // Normalization is sequential and must finish before the parallel pass, because that pass
        // reads the rebuilt list.
        queryList = queryList.stream().map(normalizer::normalize).collect(Collectors.toList());
        nativeSource = DictConfigSpUtils.getInstance().getFullDictFilesPath(language, senderPkg);
        QpLog.d(TAG, "nativeSource is :" + nativeSource);
        final String finalNative = nativeSource;
        List<List<TimeRange>> timeWrapperInfo = Collections.synchronizedList(new ArrayList<>());
        List<List<AnalyzedTerm>> nativeAnalyzes = Collections.synchronizedList(new ArrayList<>());
        // in the queries' order, as above
        queryList.stream().parallel().forEachOrdered(tmp -> {
            AnalyzedTerm[] analyze = instance.simpleAnalyze(tmp, finalNative, senderPkg);
            if (analyze == null) {
                QpLog.w(TAG, "[queriesAnalyze] analyzedTerms is null");
                // an empty entry keeps the result count equal to the query count
                nativeAnalyzes.add(new ArrayList<>());
            } else {
                setChineseStopWordFlag(analyze);
                // convert word class from raw data
                updateWordClass(analyze, senderPkg);
                addEnDictTags(Arrays.asList(analyze));
                nativeAnalyzes.add(Arrays.asList(analyze).stream().limit(ResourceManager.getInstance().getMaxTermLen()).collect(Collectors.toList()));
            }
            List timeInfos = mTimeRuleManager.matchRule(tmp, DataUtils.callingPkgToIndex(senderPkg), senderPkg);
            QpLog.d(TAG, "[queriesAnalyze] --query " + tmp + ", parseTimeInfos " + timeInfos);
            timeWrapperInfo.add(TimeRangeConverter.INSTANCE.parseTimeInfos2TimeRanges(timeInfos, tmp));
        });
        return new Pair<>(nativeAnalyzes, timeWrapperInfo);
    }

    /**
     * Only words that pass ASCUtil.isAscCode are looked up. Every tag the trie returns is added to
     * the term, so a word found under several entries gets all of them, and non-ASCII words are
     * left untagged.
     */
    private static void addEnDictTags(List<AnalyzedTerm> analyzedTerms) {
        if ((analyzedTerms == null) || (analyzedTerms.isEmpty())) {
            return;
        }
        EnCustomDictTrie enCustomDictTrie = EnCustomDictTrie.getInstance();
        for (AnalyzedTerm analyzedTerm : analyzedTerms) {
            String word = analyzedTerm.getWord();
            if ((word != null) && (ASCUtil.isAscCode(word))) {
                Set<String> tags = enCustomDictTrie.search(word);
                if (tags.isEmpty()) {
                    // do nothing
                } else {
                    for (String tag : tags) {
                        analyzedTerm.addTag(tag);
                    }
                    QpLog.d(TAG, "[addEnDictTags] word=" + word + ", tags=" + tags);
                }
            }
        }
    }

    /**
     * Tries the markers 年, 月 and 日 in that order. The first one whose preceding text parses as an
     * integer sets that single component to a one-value range; the other components keep the
     * constructor defaults. For "2020年5月", year becomes (2020,2020). For "5月3日" there is no 年, and
     * "5" before 月 gives month (5,5). An index of 0 is rejected, so a marker at the very start is
     * ignored.
     */
    private static TimeNerInfo getNerInfoInTime(String stringTimeEntity) {
        String intTime = null;
        int yindex = stringTimeEntity.indexOf("年");
        int mindex = stringTimeEntity.indexOf("月");
        int dindex = stringTimeEntity.indexOf("日");
        Pair<Integer, Integer> dayNumberPair;
        Pair<Integer, Integer> yearRange;
        Pair<Integer, Integer> monthRange;
        Integer number;
        if (yindex > 0) {
            intTime = stringTimeEntity.substring(0, yindex);
            try {
                number = Integer.parseInt(intTime);
                yearRange = new Pair<>(number, number);
                TimeNerInfo timeNerInfo = new TimeNerInfo();
                timeNerInfo.setEntity(stringTimeEntity);
                timeNerInfo.setYearRange(yearRange);
                return timeNerInfo;
            } catch (NumberFormatException e) {
            }
        }

        if (mindex > 0) {
            intTime = stringTimeEntity.substring(0, mindex);
            try {
                number = Integer.parseInt(intTime);
                monthRange = new Pair<>(number, number);
                TimeNerInfo timeNerInfo = new TimeNerInfo();
                timeNerInfo.setEntity(stringTimeEntity);
                timeNerInfo.setMonthRange(monthRange);
                return timeNerInfo;
            } catch (NumberFormatException e) {
            }
        }

        if (dindex > 0) {
            intTime = stringTimeEntity.substring(0, dindex);
            try {
                number = Integer.parseInt(intTime);
                dayNumberPair = new Pair<>(number, number);
                TimeNerInfo timeNerInfo = new TimeNerInfo();
                timeNerInfo.setEntity(stringTimeEntity);
                timeNerInfo.setDayRange(dayNumberPair);
                return timeNerInfo;
            } catch (NumberFormatException e) {
            }
        }
        QpLog.d(TAG, "match query = [" + stringTimeEntity + "],do not match any time");
        return null;
    }

    /**
     * Only ever sets the flag to true and never clears it. Null array entries are skipped.
     */
    private static void setChineseStopWordFlag(AnalyzedTerm[] terms) {
        if (terms == null) {
            return;
        }
        for (AnalyzedTerm analyzedTerm : terms) {
            if ((analyzedTerm != null)
                    && (TextUtils.checkIsStopWord(analyzedTerm.getWord()))) {
                analyzedTerm.setStopword(true);
            }
        }
    }

    /**
     * keywordsCount goes straight to the native extractor. senderPkg only chooses the dictionary
     * path here: there is no word-class update, no English tagging and no time matching. A null
     * result from the native side still produces a non-null AnalyzedQuery with no terms.
     */
    public static AnalyzedQuery simpleKeywordsExtract(String originalQuery, String language, String senderPkg, int keywordsCount) {
        AnalyzedQuery analyzedQuery;
        List<TimeNerInfo> geogNerInfoList = new ArrayList<>();
        DAUtil instance = ResourceManager.getInstance().getDAUtil();
        if (instance == null) {
            QpLog.w(TAG, "mDAUtil is null");
            return null;
        }
        String nativePath = DictConfigSpUtils.getInstance().getFullDictFilesPath(language, senderPkg);

        AnalyzedTerm[] analyzedTerms = instance.simpleKeywordsExtract(originalQuery, nativePath, keywordsCount);
        if (analyzedTerms == null) {
            analyzedQuery =
                    new AnalyzedQuery(originalQuery, Collections.<AnalyzedTerm>emptyList(), geogNerInfoList);
        } else {

            // Taking the minimum keeps short results from being padded with nulls. With a limit of
            // 8, 3 terms stay 3 and 12 terms become 8.
            analyzedTerms = Arrays.copyOf(analyzedTerms,
                    Math.min(analyzedTerms.length, ResourceManager.getInstance().getMaxTermLen()));
            setChineseStopWordFlag(analyzedTerms);
            analyzedQuery =
                    new AnalyzedQuery(originalQuery, Arrays.asList(analyzedTerms), geogNerInfoList);
        }
        return analyzedQuery;
    }

    /**
     * Same flow as simpleKeywordsExtract, but it uses the full segmentation call instead of
     * keyword extraction and applies the same truncation and stop-word flagging.
     */
    public static AnalyzedQuery simpleNewAnalyze(String originalQuery, String language, String senderPkg) {
        AnalyzedQuery analyzedQuery;
        List<TimeNerInfo> geogNerInfoList = new ArrayList<>();
        DAUtil instance = ResourceManager.getInstance().getDAUtil();
        if (instance == null) {
            QpLog.w(TAG, "mDAUtil is null");
            return null;
        }
        String nativePath = DictConfigSpUtils.getInstance().getFullDictFilesPath(language, senderPkg);
        AnalyzedTerm[] analyzedTerms = instance.simpleAnalyze(originalQuery, nativePath, senderPkg);
        if (analyzedTerms == null) {
            return new AnalyzedQuery(originalQuery, Collections.<AnalyzedTerm>emptyList(), geogNerInfoList);
        }
        analyzedTerms = Arrays.copyOf(analyzedTerms,
                Math.min(analyzedTerms.length, ResourceManager.getInstance().getMaxTermLen()));
        setChineseStopWordFlag(analyzedTerms);
        analyzedQuery = new AnalyzedQuery(originalQuery, Arrays.asList(analyzedTerms), geogNerInfoList);
        return analyzedQuery;
    }

    // only gallery queries get their English word class replaced from the white list
    private static void updateWordClass(AnalyzedTerm[] analyzedTerms, String pkgName) {
        if ((analyzedTerms == null) || (analyzedTerms.length == 0) || (pkgName == null) || (!pkgName.equals(PKG_NAME_GALLERY))) {
            return;
        }
        // A term changes only when its word is a key in the white list and its current class
        // equals EN_WORD_CLASS. It then takes the white-list entry's class; white-listed words
        // with any other class keep their own.
        ConcurrentHashMap<String, DictData> dictWhiteList = ResourceManager.getInstance().getDictWhiteList();
        for (AnalyzedTerm analyzedTerm : analyzedTerms) {
            String word = analyzedTerm.getWord();
            String wordClass = analyzedTerm.getWordClass();
            if ((wordClass == null) || (wordClass.isEmpty()) || (!dictWhiteList.containsKey(word))) {
                continue;
            }
            if (wordClass.equals(EN_WORD_CLASS)) {
                DictData whiteData = dictWhiteList.get(word);
                // requireNonNull throws if the entry is removed from the concurrent map between
                // the containsKey check and this get.
                Objects.requireNonNull(whiteData);
                analyzedTerm.setWordClass(whiteData.getWordClass());
            }
        }
    }
}

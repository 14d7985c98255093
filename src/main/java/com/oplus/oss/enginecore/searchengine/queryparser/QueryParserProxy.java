/*
 * Wraps the QueryParser library as a process-wide singleton. The constructor runs initialize,
 * which starts the parser with the app context and records the outcome in initResult. The other
 * methods turn JSON requests, Bundles or raw strings into parsed queries, analyzed terms or
 * normalized text. getQueryTerms and analyzeBundle share TERM_LEN_LOCK, so the library's
 * temporarily raised term length never overlaps another of these analyses.
 */
package com.oplus.oss.enginecore.searchengine.queryparser;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import com.oplus.oss.common.GsonHelper;
import com.oplus.oss.common.eventtrack.BuriedManager;
import com.oplus.oss.common.eventtrack.BuriedModel;
import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.LocaleUtils;
import com.oplus.oss.config.OSSConfig;
import com.oplus.oss.enginecore.exception.NormalException;
import com.oplus.oss.enginecore.searchengine.recallstrategy.SearchSettingsUtil;
import com.oplus.oss.server.time.DmpSdkTimeUtils;
import com.search.queryparser.QueryParser;
import com.search.queryparser.exception.InitFatalException;
import com.search.queryparser.init.ResourceManager;
import com.search.queryparser.queryanalyzer.AnalyzedTerm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryParserProxy {

    /**
     * Passed to QueryParser.init. Nothing in this class adds to it, so it is empty when init runs.
     */
    public final Set<String> extraWords = new HashSet<>();

    /**
     * Held by getQueryTerms and by both analyzeBundle branches, so the max term length raised to
     * 500 in getQueryTerms is back at 100 before another of these analyses runs.
     */
    private static final Object TERM_LEN_LOCK = new Object();

    /**
     * QueryParserProxy 初始化结果
     * 0: 初始化成功
     * 1: 初始化失败
     * -1: 默认值, 初始化还未开始
     */
    public int initResult = -1;

    public ArrayList<ArrayList<String>> convertToPinyin(String input) {
        return QueryParser.convertToPinyinForCharacter(input);
    }

    /**
     * The marker is ignored; it only gives InstanceHolder a distinct constructor to call.
     */
    public QueryParserProxy(ConstructorMarker marker) {
        this();
    }

    public QueryParserProxy() {
        // Initialization runs synchronously, so building the singleton blocks until
        // QueryParser.init returns or throws.
        this.initialize();
    }

    /**
     * 初始化QueryParser
     */
    public final void initialize() {
        Context context = ContextUtils.getContext();
        // A missing context is thrown rather than recorded in initResult, so the constructor
        // itself fails.
        if (context == null) {
            throw new IllegalStateException("Context is null");
        }
        boolean loggable = ContextUtils.isDebuggable();
        DmpLog.info("QueryParserProxy", "QueryParser init, loggable is " + loggable);
        try {
            String region = OSSConfig.getInstance().getRegion();
            int threadNum;
            // The export region gets 100 threads for the library; any other region value, null
            // included, gets 50.
            if ("export".equals(region)) {
                threadNum = 100;
            } else {
                threadNum = 50;
            }
            boolean isInit = QueryParser.init(context, loggable, threadNum, this.extraWords);
            // A false return and an InitFatalException both set 1, but only the exception is
            // logged and reported as an event with code 13010.
            if (isInit) {
                initResult = 0;
            } else {
                initResult = 1;
            }
        } catch (InitFatalException e) {
            initResult = 1;
            DmpLog.error("QueryParserProxy", "QueryParser init failed: " + e.getMessage());
            BuriedModel event = BuriedModel.createExceptionEvent(new NormalException(e, 13010), "QueryParser init failed", null, null, null);
            BuriedManager.getInstance().submit(event);
        }
    }

    /**
     * QueryParserProxy 是否初始化成功
     * @return true: QueryParserProxy 初始化结果为0(初始化成功)
     *         false: QueryParserProxy 初始化结果为1(初始化失败) 或 -1(初始化还未开始)
     */
    public boolean isInitialized() {
        return this.initResult == 0;
    }

    /**
     * 解析查询请求字段，获取查询对象
     * @param requestField 查询请求字段
     * @return 查询对象 包括文本查询条件 或 范围查询条件
     */
    public com.search.queryparser.Query parseRequest(String requestField) {
        // Null or empty input and malformed JSON both give null after a log entry, instead of a
        // JSONException.
        if (TextUtils.isEmpty(requestField)) {
            DmpLog.report("QueryParserProxy", "parse request fail: empty request");
            return null;
        }
        try {
            // 构造请求对象
            JSONObject request = new JSONObject(requestField);
            return parseJson(request);
        } catch (JSONException e) {
            // json解析失败
            DmpLog.report("QueryParserProxy", "parse request to json fail:" + e.getMessage());
            return null;
        }
    }

    /**
     * 解析请求对象，获取查询对象
     * @param request 查询请求对象
     * @return 查询对象 包括文本查询条件 或 范围查询条件
     */
    public com.search.queryparser.Query parseJson(JSONObject request) {
        // optString returns "" for a missing key, so language stays empty unless the request sets
        // it or an index value lets LocaleUtils derive it.
        String language = request.optString("language");

        if (TextUtils.isEmpty(language)) {
            String index = request.optString("index");
            if (!TextUtils.isEmpty(index)){
                language = LocaleUtils.getLanguageCode(index);
            }
        }

        try {
            // Writes the resolved language, possibly empty, back into the caller's JSONObject,
            // which the library then reads.
            request.put("language", language);
        } catch (JSONException e) {
            DmpLog.error("QueryParserProxy", "parse put language exception: " + e);
        }

        com.search.queryparser.Query query = null;
        try {
            // Any exception from the library is logged and treated like a null result.
            query = QueryParser.parse(request);
        } catch (Exception e) {
            DmpLog.error("QueryParserProxy", "some error occurred during query parsing: " + e.getMessage());
        }
        if (query == null) {
            DmpLog.info("QueryParserProxy", "The QueryObject of [" + DmpLog.sanitize(request) + "] is NULL");
            return null;
        } else {
            DmpLog.info("QueryParserProxy", "parse success, request[ " + DmpLog.sanitize(request) + "] query parsed: [" + DmpLog.sanitize(query.toString()) + "]");
            return query;
        }
    }

    /**
     * Analyzes the query as a one-element list with the gallery scene. It flattens the per-query
     * term lists, skipping null or empty ones, and returns the words of the terms that are not
     * stopwords. Empty input or a null analysis gives null.
     */
    public List<String> getQueryTerms(String query, List<String> matchedWords) {
        if (query == null || query.isEmpty()) {
            DmpLog.report("QueryParserProxy", "getQueryTermList, query is empty");
            return null;
        }

        List<String> queries = new ArrayList<>();
        queries.add(query);

        // 单独设置下长度限制, 分析完后恢复
        Pair<List<List<AnalyzedTerm>>, ?> pair;
        synchronized (TERM_LEN_LOCK) {
            // The limit is 500 only for this call and is reset to 100 in finally, even when
            // analysis throws.
            ResourceManager.getInstance().setMaxTermLen(500);
            try {
                pair = QueryParser.queriesAnalyze(queries, matchedWords, "sdk", "gallery");
            } finally {
                ResourceManager.getInstance().setMaxTermLen(100);
            }
        }

        if (pair == null || pair.first == null) {
            DmpLog.report("QueryParserProxy", "getQueryTermList, query analyze result is null");
            return null;
        }

        List<List<AnalyzedTerm>> result = pair.first;

        List<AnalyzedTerm> mergeTerms = new ArrayList<>();
        for (int i = 0; i < result.size(); i++) {
            List<AnalyzedTerm> terms = result.get(i);
            if (terms == null || terms.isEmpty()) {
                continue;
            }

            mergeTerms.addAll(terms);
        }

        return mergeTerms.stream().filter(t -> !t.isStopword()).map(AnalyzedTerm::getWord).collect(Collectors.toList());
    }

    /**
     * Calling this creates the singleton, and so runs initialization, if that has not happened
     * yet.
     */
    public static boolean isReady() {
        return QueryParserProxy.getInstance().isInitialized();
    }

    /**
     * 解析请求对象，获取分析后的对象
     * @param extras 包括请求对象
     * @return 分析后的请求对象
     */
    public Bundle analyzeBundle(Bundle extras) {
        if (extras == null) {
            DmpLog.error("QueryParserProxy", "extras is null");
            return null;
        }

        var analyze_start =  System.currentTimeMillis();
        Bundle bundle = new Bundle();

        // 获取语言
        String language = null;
        if (extras.containsKey("language")) {
            language = extras.getString("language");
        }

        // 获取查询包名
        String packageName = extras.getString("callingPackage");
        // Without an explicit language, the language is derived from the calling package name.
        if (TextUtils.isEmpty(language)) {
            language = LocaleUtils.getLanguageCode(packageName);
        }

        // A single query takes precedence over a queries list. Its queryAnalyze JSON, run with the
        // gallery package, is returned at once, with no time_entity entry and no cost log, and the
        // language found above is unused.
        if (extras.containsKey("query")) {
            String queryString = extras.getString("query");
            synchronized (TERM_LEN_LOCK) {
                var queryRes = QueryParser.queryAnalyze(queryString, "sdk", "com.coloros.gallery3d");
                var queryStr = GsonHelper.toJson(queryRes);
                DmpLog.info("QueryParserProxy","query analyze result = " + queryStr);
                bundle.putString("result", queryStr);
                return bundle;
            }
        } else if (extras.containsKey("queries")) { // 汇聚的query列表
            var queryList = extras.getStringArrayList("queries");
            var normalizerStrings = extras.getStringArrayList("normalizers");

            synchronized (TERM_LEN_LOCK) {
                var analyzedResult = QueryParser.queriesAnalyze(queryList, normalizerStrings, "sdk", packageName, language);

                // 分析的结果为null
                if (analyzedResult == null) {
                    DmpLog.report("QueryParserProxy","queries analyze analyzedResult is null");
                    return bundle;
                }
                var result = analyzedResult.first;
                var timeRangeResList = analyzedResult.second;


                // 时间entity转化
                var timeEntitiesList = DmpSdkTimeUtils.buildTimeEntitiesList(timeRangeResList, result);
                var timeRangeResStr = GsonHelper.toJson(timeRangeResList);
                var timeEntitiesListStr = GsonHelper.toJson(timeEntitiesList);
                // 获取成功
                var analyzedResultStr = GsonHelper.toJson(result);
                DmpLog.infoMaybeMasked("QueryParserProxy","queries analyze result = " + analyzedResultStr +
                        ", timeEntitiesListStr = " + timeEntitiesListStr +
                        " , timeRangeResStr = " + timeRangeResStr, false);
                bundle.putString("result", analyzedResultStr);
                bundle.putString("time_entity", timeEntitiesListStr);
            }
        }

        DmpLog.info("QueryParserProxy", "analyze query cost = " + (System.currentTimeMillis() - analyze_start) + " ms");
        return bundle;
    }

    /**
     * 对非原文语言内容查询并进行转小写
     *
     * @param query 输入的原文
     * @return 对query中提取非原文语言词转小写后的词
     */
    public String normalizeCase(String query) {
        // Ranges are Points with x as start and y as exclusive end, and must be sorted and
        // non-overlapping for substring to work. Text between ranges is lower-cased, while text
        // inside them is copied unchanged. For example, "ABXYEF" with range (2,4) gives "ab" +
        // "XY" + "ef" = "abXYef".
        List<Point> nonLang = SearchSettingsUtil.findNonNormalCharRanges(query);
        if (nonLang == null || nonLang.isEmpty()) {
            DmpLog.debug("QueryParserProxy", "toLowerCase , content is full normalChar");
            return query.toLowerCase();
        }
        StringBuilder queryNormalBuild = new StringBuilder();
        // 上一个区间的结束位置
        int prevY = 0;
        for (Point p : nonLang) {
            int x = p.x;
            int y = p.y;

            // x equal to prevY means the range starts at 0 or right after the previous one, so
            // there is no gap to lower-case.
            if (x != prevY) {
                String sub = query.substring(prevY, x).toLowerCase();
                // 截取prevY和x之间的子串并转小写, 添加到归一化后的查询字符串中
                queryNormalBuild.append(sub);
            }
            // 将区间内的子串原样添加到归一化后的查询字符串中
            queryNormalBuild.append(query.substring(x, y));
            prevY = y;
        }

        if (prevY < query.length()) {
            String sub = query.substring(prevY).toLowerCase();
            // 如果prevY小于query的长度，则表示还有剩余的子串需要处理，将剩余的子串转换为小写，并添加到归一化后的查询字符串中
            queryNormalBuild.append(sub);
        }
        return queryNormalBuild.toString();
    }

    /**
     *  对query中的繁体字进行提取，并将提取后的繁体字转为简体字
     * @param query 输入的原文
     * @return 对query中提取繁体字转简体字后的原文
     */
    public String traditionToSimplified(String query) {
        // Same walk as normalizeCase: the returned ranges are copied verbatim, and only the text
        // outside them goes through QueryParser.normalize, so a full-string range leaves the query
        // unchanged.
        List<Point> nonLang = SearchSettingsUtil.findNonChineseRanges(query);
        if (nonLang == null || nonLang.isEmpty()) {
            DmpLog.debug("QueryParserProxy", "traditionToSimplified , content is full chinese");
            return QueryParser.normalize(query);
        }
        StringBuilder queryBuild = new StringBuilder();
        int prevY = 0;
        for (Point p : nonLang) {
            int x = p.x;
            int y = p.y;

            if (x != prevY) {
                String sub = query.substring(prevY, x);
                queryBuild.append(QueryParser.normalize(sub));
            }

            queryBuild.append(query.substring(x, y));
            prevY = y;
        }

        if (prevY < query.length()) {
            String sub = query.substring(prevY);
            queryBuild.append(QueryParser.normalize(sub));
        }
        return queryBuild.toString();
    }

    /**
     * QueryParserProxy instance
     */
    public static final class InstanceHolder {
        /**
         * Holder idiom: the JVM creates INSTANCE once, when the holder class is first used through
         * getInstance; an exception from initialize makes that class initialization fail.
         */
        public static final QueryParserProxy INSTANCE = new QueryParserProxy(null);

        public static QueryParserProxy getInstance() {
            return INSTANCE;
        }
    }

    /**
     * 获取QueryParserProxy
     * @return QueryParserProxy
     */
    public static QueryParserProxy getInstance() {
        return QueryParserProxy.InstanceHolder.getInstance();
    }
}

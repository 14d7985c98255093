package com.search.queryparser;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;

import com.search.dalib.StrToPinyinRes;
import com.search.queryparser.base.SyntaxRequest;
import com.search.queryparser.downland.BasicFileUtils;
import com.search.queryparser.downland.SAUUpdateBroadcastUtil;
import com.search.queryparser.init.DAUtil;
import com.search.queryparser.init.ResourceManager;
import com.search.queryparser.queryanalyzer.AnalyzedResult;
import com.search.queryparser.queryanalyzer.AnalyzedTerm;
import com.search.queryparser.queryanalyzer.QueryAnalyzer;
import com.search.queryparser.strategy.StrategyManager;
import com.search.queryparser.textparser.QueryTermInfo;
import com.search.queryparser.utils.ASCUtil;
import com.search.queryparser.utils.ContextUtils;
import com.search.queryparser.utils.GsonUtils;
import com.search.queryparser.utils.QpLog;
import com.search.queryparser.utils.TextUtils;
import com.search.queryparser.utils.TimeRange;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;

/**
 * Utils class which provide some APIs.
 */
public class QueryParser {
    private static final int MAX_QUERY_LIST_SIZE = 30;
    private static final String FIRSTLETTERS = "FirstLetters";
    private static final String FIRSTLETTERPOS = "FirstLetterPos";
    private static final String PINYIN = "Pinyin";
    private static final String TAG = QueryParser.class.getSimpleName();
    private static final int BATCH_SIZE = 5000;
    private static final int DEFAULT_TERMS_LEN = 100;
    private static final String PHONE_VERSION = Build.VERSION.RELEASE;
    private static final String STRING_OF_SPACE = " ";
    public static final String LANG_CODE_CN = "cn";

    /**
     * Inits the QueryParser.
     *
     * @param context the context caller
     *                (Please use the getApplicationContext())
     * @param loggable whether is able to print log
     * @param max_terms_len ignored; the max term length is always DEFAULT_TERMS_LEN
     * @param languages the languages; the cn-code is added to it
     * @return whether init QueryParser success or not
     */
    public static boolean init(Context context, boolean loggable, int max_terms_len,
            Set<String> languages) {
        // The caller's set is changed in place. Because it is a set, adding "cn" a second time has
        // no effect, and an unmodifiable set throws here. max_terms_len is not used.
        if (languages != null) {
            languages.add(LANG_CODE_CN);
        }
        return init(context, loggable);
    }

    /**
     * Inits the QueryParser.
     *
     * @param context the context caller
     *                (Please use the getApplicationContext())
     * @param loggable whether is able to print log
     * @return whether init QueryParser success or not
     */
    public static boolean init(Context context, boolean loggable) {
        // A null context returns false before logging or the stored context is touched.
        if (context == null) {
            QpLog.e(TAG, "QueryParser failed to init! FOR CONTEXT is NULL");
            return false;
        }
        QpLog.setLoggable(loggable);
        ContextUtils.setContext(context);
        // The max term length is always DEFAULT_TERMS_LEN (100), whatever the caller asked for.
        // The result reports whether the resources are usable, not only whether the context was
        // stored.
        ResourceManager.getInstance().setMaxTermLen(DEFAULT_TERMS_LEN);
        return ResourceManager.getInstance().isAvailable();
    }

    /**
     * Inits the QueryParser.
     *
     * @param context the context caller
     *                (Please use the getApplicationContext())
     * @param loggable whether is able to print log
     * @param max_terms_len ignored; the max term length is always DEFAULT_TERMS_LEN
     * @param langList ignored
     * @return whether init QueryParser success or not
     */
    public static boolean init(Context context, boolean loggable, int max_terms_len,
            Map<String, List<String>> langList) {
        // Same steps as init(Context, boolean). max_terms_len and langList have no effect.
        if (context == null) {
            QpLog.e(TAG, "QueryParser failed to init! FOR CONTEXT is NULL");
            return false;
        }
        QpLog.setLoggable(loggable);
        ContextUtils.setContext(context);
        ResourceManager.getInstance().setMaxTermLen(DEFAULT_TERMS_LEN);
        return ResourceManager.getInstance().isAvailable();
    }

    /**
     * Inits the QueryParser.
     *
     * @param context the context caller
     *                (Please use the getApplicationContext())
     * @param loggable whether is able to print log
     * @param langList ignored
     * @return whether init QueryParser success or not
     */
    public static boolean init(Context context, boolean loggable,
            Map<String, List<String>> langList) {
        // Same steps as init(Context, boolean). langList has no effect.
        if (context == null) {
            QpLog.e(TAG, "QueryParser failed to init! FOR CONTEXT is NULL");
            return false;
        }
        QpLog.setLoggable(loggable);
        ContextUtils.setContext(context);
        ResourceManager.getInstance().setMaxTermLen(DEFAULT_TERMS_LEN);
        return ResourceManager.getInstance().isAvailable();
    }

    /**
     * Parses the special syntax or commands from request.
     *
     * @param request <p>schema: {"keyword":"keyword word","searchStrategy":{"searchFields":
     *                [{"fieldName":"file_content","fieldBoost":"2.0"},
     *                {"fieldName":"matchPinyin","fieldBoost":"1.0"},...],...}}}</p>
     *                <p><b>NOTE:</b> keyword means the user input keyword in search bar</p>
     * @return query   The query is the object that include the result of syntactic parsing.
     * @throws java.lang.Exception 1) The request is null
     *                             2) QueryParser init failed
     */
    public static Query parse(JSONObject request) throws Exception {
        String errMsg = null;
        if (request == null) {
            errMsg = "ERROR! the Request is null!";
        }
        // Both checks run. When the request is null and resources are also unavailable, the second
        // message replaces the first. These two failures throw, while every later failure returns
        // a fallback query.
        if (!ResourceManager.getInstance().isAvailable()) {
            errMsg = "ERROR! DAUtil has not been initialized or failed to init!";
        }
        if (errMsg != null) {
            QpLog.e(TAG, errMsg);
            throw new Exception(errMsg);
        }
        StrategyManager strategyManager = new StrategyManager();
        // Any exception from the strategy analysis is swallowed. A null query or one with no terms
        // is replaced by the single-term fallback, so callers never get an empty term list from
        // this path.
        try {
            Query query = strategyManager.analyze(request);
            if (query == null) {
                QpLog.e(TAG, "ERROR! The Query Result of the request is null!");
                return createDataWhenQueryResultIsNull(request.toString());
            }
            if (query.getTerms() == null || query.getTerms().isEmpty()) {
                return createDataWhenQueryResultIsNull(request.toString());
            }
            return query;
        } catch (Exception e) {
            return createDataWhenQueryResultIsNull(request.toString());
        }
    }

    /**
     * Parses the special syntax or commands from request.
     *
     * @param request <p>should be jsonString with the format of {"keyword":"keyword word",
     *                "searchStrategy":{"searchFields":[{"fieldName":"file_content",
     *                "fieldBoost":"2.0"},{"fieldName":"matchPinyin","fieldBoost":"1.0"},
     *                ...],...}}}
     *                <p><b>NOTE:</b> keyword means the user
     *                 input keyword in search bar</p> </p>
     * @return The query is the object that include the result of syntactic parsing.
     *         On any error a query is built directly from the request.
     * @throws java.lang.Exception when the fallback query cannot be built
     */
    public static Query parse(String request) throws Exception {
        // Every failure is caught here, including the exception parse(JSONObject) throws when
        // resources are unavailable. This overload therefore throws only if building the fallback
        // query throws.
        try {
            JSONObject qrJson = new JSONObject(request);
            return parse(qrJson);
        } catch (Exception e) {
            QpLog.e(TAG, e.getMessage() + "QueryParser inner function error!");
            return createDataWhenQueryResultIsNull(request);
        }
    }


    /**
     * Analyzes the queries.
     * @param queries              The original query string list
     * @param normalizers          The origin query string list before normalize
     * @param source               The query source
     * @param callerPackageName    The caller application package name
     * @param extra                The extra info (ignored)
     * @return                    The analyzed terms and time ranges of each query.
     */
    public static Pair<List<List<AnalyzedTerm>>, List<List<TimeRange>>> queriesAnalyze(List<String> queries,
            List<String> normalizers, String source, String callerPackageName, String extra) {
        // extra is dropped, and the call behaves like the four-argument overload.
        return queriesAnalyze(queries, normalizers, source, callerPackageName);
    }
    /**
     * Analyzes the queries.
     * @param queries              The original query string list
     * @param source               The query source
     * @param callerPackageName    The caller application package name
     * @return            The analyzed terms and time ranges of each query.
     */
    public static Pair<List<List<AnalyzedTerm>>, List<List<TimeRange>>> queriesAnalyze(List<String> queries, String source, String callerPackageName) {
        long beginTime = System.currentTimeMillis();
        // Only the first MAX_QUERY_LIST_SIZE (30) queries are analyzed, so both lists in the
        // result cover at most 30 queries. Extra queries are dropped without a log line.
        queries = queries.stream().limit(MAX_QUERY_LIST_SIZE).collect(Collectors.toList());
        QpLog.d(TAG, "queriesAnalyze queries：" + GsonUtils.toJson(queries));
        QpLog.d(TAG, "queriesAnalyze source：" + GsonUtils.toJson(source));
        QpLog.d(TAG, "queriesAnalyze callingPackage：" + GsonUtils.toJson(callerPackageName));
        Pair<List<List<AnalyzedTerm>>, List<List<TimeRange>>> analyzedResultPair =
                QueryAnalyzer.queriesAnalyze(queries, source, callerPackageName);
        long endTime = System.currentTimeMillis();
        QpLog.d(TAG, "queryAnalyze Cn method 2 spend time：" + (endTime - beginTime) + "ms");
        return analyzedResultPair;
    }

    /**
     * Analyzes the queries, using the normalizers when they are given.
     * @param queries              The original query string list
     * @param originNormalizers    The origin query string list before normalize
     * @param source               The query source
     * @param callerPackageName    The caller application package name
     * @return            The analyzed terms and time ranges of each query.
     */
    public static Pair<List<List<AnalyzedTerm>>, List<List<TimeRange>>> queriesAnalyze(List<String> queries,
            List<String> originNormalizers, String source, String callerPackageName) {
        long beginTime = System.currentTimeMillis();
        // The query list is cut to its first 30 entries, but originNormalizers is passed on uncut.
        // With 40 queries and 40 normalizers, the analyzer gets 30 queries and 40 normalizers. A
        // null queries list fails here before anything is logged.
        queries = queries.stream().limit(MAX_QUERY_LIST_SIZE).collect(Collectors.toList());
        QpLog.d(TAG, "queriesAnalyze queries：" + GsonUtils.toJson(queries));
        QpLog.d(TAG, "queriesAnalyze normalizers：" + GsonUtils.toJson(originNormalizers));
        QpLog.d(TAG, "queriesAnalyze source：" + GsonUtils.toJson(source));
        QpLog.d(TAG, "queriesAnalyze callingPackage：" + GsonUtils.toJson(callerPackageName));
        Pair<List<List<AnalyzedTerm>>, List<List<TimeRange>>> analyzedResultPair = null;
        // A null or empty normalizer list takes the same path as the three-argument overload.
        if (originNormalizers != null && !originNormalizers.isEmpty()) {
            analyzedResultPair = QueryAnalyzer.queriesAnalyze(queries, originNormalizers, source, callerPackageName);
            long endTime = System.currentTimeMillis();
            QpLog.d(TAG, "queryAnalyze Cn method 4 spend time：" + (endTime - beginTime) + "ms");
            return analyzedResultPair;
        }
        analyzedResultPair = QueryAnalyzer.queriesAnalyze(queries, source, callerPackageName);
        long endTime = System.currentTimeMillis();
        QpLog.d(TAG, "queryAnalyze Cn method 3 spend time：" + (endTime - beginTime) + "ms");
        return analyzedResultPair;
    }

    /**
     * Analyzes a single query.
     * @param queries              The original query string
     * @param source               The query source
     * @param callerPackageName    The caller application package name
     * @return            The {@link AnalyzedResult} model.
     */
    public static AnalyzedResult queryAnalyze(String queries, String source, String callerPackageName) {
        long beginTime = System.currentTimeMillis();
        QpLog.d(TAG, "queryAnalyze queries：" + GsonUtils.toJson(queries));
        QpLog.d(TAG, "queryAnalyze source：" + GsonUtils.toJson(source));
        QpLog.d(TAG, "queryAnalyze callingPackage：" + GsonUtils.toJson(callerPackageName));
        AnalyzedResult analyzedResult = new AnalyzedResult();
        // A single query is not cut to MAX_QUERY_LIST_SIZE, and only the original analyzed query
        // is set on the result.
        analyzedResult.setOriginalAnalyzedQuery(QueryAnalyzer.simpleNewAnalyze(queries, source, callerPackageName));
        long endTime = System.currentTimeMillis();
        QpLog.d(TAG, "queryAnalyze Cn method 1 spend time：" + (endTime - beginTime) + "ms");
        return analyzedResult;
    }

    /**
     * Extracts the keywords of a single query.
     * @param queries           The original query string
     * @param source            The query source
     * @param callerPackageName The caller application package name
     * @param maxTermsLen       Passed on to the keyword extraction
     * @return The {@link AnalyzedResult} model.
     */
    public static AnalyzedResult queryKeywordsExtract(String queries, String source, String callerPackageName, int maxTermsLen) {
        long beginTime = System.currentTimeMillis();
        QpLog.d(TAG, "queryKeyExtract queries：" + GsonUtils.toJson(queries));
        QpLog.d(TAG, "queryKeyExtract source：" + GsonUtils.toJson(source));
        QpLog.d(TAG, "queryKeyExtract callingPackage：" + GsonUtils.toJson(callerPackageName));
        AnalyzedResult analyzedResult = new AnalyzedResult();
        // maxTermsLen goes straight to the extraction, unlike init, which always fixes the length
        // at DEFAULT_TERMS_LEN.
        analyzedResult.setOriginalAnalyzedQuery(QueryAnalyzer.simpleKeywordsExtract(queries, source, callerPackageName, maxTermsLen));
        long endTime = System.currentTimeMillis();
        QpLog.d(TAG, "queryAnalyze Cn method 1.5 spend time：" + (endTime - beginTime) + "ms");
        return analyzedResult;
    }


    private static String checkInputWhenTermIsNull(String query) {
        // When ASCUtil.isSpaceOrNewline accepts the query, the term word is a single space instead
        // of a trimmed, possibly empty, string.
        if (ASCUtil.isSpaceOrNewline(query)) {
            return STRING_OF_SPACE;
        } else {
            return query.trim().toLowerCase();
        }
    }

    /**
     * @param string The string which expect to be split.
     * @return The pinyin split list of the string, or null when the dictionary is not loaded.
     */
    public static ArrayList<ArrayList<String>> convertToPinyinForCharacter(String string) {
        // Returns null when the dictionary is not loaded, so callers must handle null as well as
        // an empty list.
        DAUtil daUtil = ResourceManager.getInstance().getDAUtil();
        if (daUtil == null) {
            QpLog.w(TAG, "convertPinyinWithCharacter: mDAUtil is null");
            return null;
        }
        return daUtil.convertToPinyinForCharacter(string);
    }

    /**
     * @param requestJson <p>should be jsonString with the format of {"keyword":"keyword word",
     *                    "searchStrategy":{"searchFields":[{"fieldName":"file_content",
     *                    "fieldBoost":"2.0"},{"fieldName":"matchPinyin","fieldBoost":"1.0"},
     *                    ...],...}}}
     *                    <p><b>NOTE:</b>
     *                     keyword means the user input keyword in search bar</p> </p>
     * @return When query analyze failed it will create query data from input.
     */
    public static Query createDataWhenQueryResultIsNull(String requestJson) {
        // When Gson cannot build a request, the result has an empty term list, a null expression
        // and no search strategy.
        SyntaxRequest request = GsonUtils.from(requestJson, SyntaxRequest.class);
        Query data = new Query();

        if (request == null) {
            QpLog.e(TAG, "Failed to parse SyntaxRequest from req: " + requestJson);
            data.setTerms(new ArrayList<>());
            data.setExpression(null);
            return data;
        }

        data.setSearchStrategy(request.searchStrategy);
        List<QueryTermInfo> terms = new ArrayList<>();
        QueryTermInfo queryTermInfo = new QueryTermInfo();

        // Without search fields, the single term falls back to boost 1.0 and an empty field name.
        if (request.searchStrategy == null
                || request.searchStrategy.getSearchFields() == null
                || request.searchStrategy.getSearchFields().isEmpty()) {
            QpLog.e(TAG, "searchStrategy or searchFields is null/empty in SyntaxRequest");
            queryTermInfo.setBoost(1.0);
            queryTermInfo.setField("");
        } else {
            // Only the first search field supplies the term's field and boost. Later fields stay
            // reachable only through the search strategy set above.
            queryTermInfo.setBoost(request.searchStrategy.getSearchFields().get(0).fieldBoost);
            queryTermInfo.setField(request.searchStrategy.getSearchFields().get(0).fieldName);
        }

        // Every fallback term gets the same fixed field id, frequency, flags, types, original id,
        // position and weight. Only field, boost and word depend on the request.
        queryTermInfo.setFieldID(0);
        queryTermInfo.setFreq(1);
        queryTermInfo.setIsRewriteQuery(false);
        queryTermInfo.setIsSynTerm(false);
        queryTermInfo.setmTermType("others");
        queryTermInfo.setMatchType("precise");
        queryTermInfo.setOriginalTermID(-1);
        queryTermInfo.addPosition(0);
        queryTermInfo.setTermWeight(6.6);
        // The keyword becomes the only term. It is trimmed and lower-cased, for example "  Foo Bar
        // " becomes "foo bar".
        queryTermInfo.setWord(checkInputWhenTermIsNull(request.keyword));
        terms.add(queryTermInfo);
        data.setTerms(terms);
        // "$0" refers to index 0 of the term list, the only term added above. Adding terms means
        // changing this expression too.
        data.setExpression("($0)");
        return data;
    }

    /**
     * Gets the default Common settings stored in the internal storage of the mobile phone using
     * a relative path.
     *
     * @return Common settings stored with Json format
     */
    public static String getCommonSettings() {
        Context context = ContextUtils.getContext();
        String settingsPath = context.getFilesDir() + "/settings_basic.json";
        return loadDataFromPath(settingsPath);
    }

    /**
     * Gets the FileName of the ResFile.
     *
     * @param fileName get resource file
     * @return ResFile with FileName
     */
    public static String getResFile(String fileName) {
        if (TextUtils.isEmpty((fileName))) {
            // An empty file name returns null before any path is built.
            QpLog.d(TAG, "input string is null,please check your input");
            return null;
        }
        Context context = ContextUtils.getContext();
        String resFile = context.getFilesDir() + "/dmp/" + fileName;
        return loadDataFromPath(resFile);
    }

    /**
     * Gets the default Versions settings stored in the internal storage of the mobile phone using
     * a relative path.
     *
     * @return Versions set with Json format
     */
    public static String getVersionsSettings() {
        Context context = ContextUtils.getContext();
        String deSettingsPath =
                context.getFilesDir() + "/dmp/" + PHONE_VERSION;
        return loadDataFromPath(deSettingsPath);
    }

    /**
     * Gets the data from path.
     *
     * @param path resource path of resource
     * @return Json data from path
     */
    private static String loadDataFromPath(String path) {
        // Nothing is read until the resources are available, even if the file exists.
        if (!ResourceManager.getInstance().isAvailable()) {
            QpLog.d(TAG, "QueryParser not init,please init QueryParser first");
            return null;
        }
        File file = new File(path);
        if (!file.exists()) {
            QpLog.d(TAG, "file don't exists. fileName:" + path);
            return null;
        }

        try (InputStream in = BasicFileUtils.getInputStreamFromInternalStorage(path);
             InputStreamReader inputStreamReader = new InputStreamReader(in);
             BufferedReader br = new BufferedReader(inputStreamReader)) {
            String line;
            StringBuilder bs = new StringBuilder();
            // readLine drops line terminators, so lines are joined with nothing between them. A
            // file holding "a" and "b" on two lines yields "ab".
            while ((line = br.readLine()) != null) {
                bs.append(line);
            }
            line = bs.toString();
            return line;
        } catch (IOException e) {
            QpLog.d(TAG, "read file error:" + e.getMessage());
            return null;
        }
    }

    /**
     * Converts traditional Chinese characters to simplified Chinese characters.
     *
     * @param context The original string which need to be converted
     * @return The converted string
     */
    public static String normalize(String context) {
        // The dictionary check comes first, so an empty or null input still gives null when the
        // dictionary is not loaded.
        DAUtil daUtil = ResourceManager.getInstance().getDAUtil();
        if (daUtil == null) {
            QpLog.w(TAG, "failed to normalize due to daUtil is null");
            return null;
        }

        // Empty or null input is returned unchanged without calling the converter.
        if (TextUtils.isEmpty(context)) {
            return context;
        }

        StringBuilder str = new StringBuilder();

        int length = context.length();
        int end;
        int seg = BATCH_SIZE;
        // Conversion runs in chunks of BATCH_SIZE characters, each converted on its own. For 12000
        // characters the chunks are [0,5000), [5000,10000) and [10000,12000).
        for (int start = 0; start < length; start += seg) {
            // This equals min(start + seg, length), so the last chunk never runs past the string.
            end = start + Math.min(seg, length - start);
            str.append(daUtil.traditionCHNToSimplifiedCHN(context.substring(start, end)));
        }

        return str.toString();
    }

    /**
     * Returns null when the dictionary is missing or the conversion yields null. Otherwise the
     * Bundle holds, under "List", one Bundle per StrToPinyinRes in the same order, each with the
     * first-letter position, pinyin and first letters.
     */
    public static Bundle strToPinyin(String context) {
        Bundle bundle = new Bundle();
        DAUtil daUtil = ResourceManager.getInstance().getDAUtil();
        if (daUtil == null) {
            QpLog.w(TAG, "strToPinyin: mDAUtil is null");
            return null;
        }
        ArrayList<StrToPinyinRes> tempList = daUtil.StrToPinYin(context);
        if (tempList == null) {
            QpLog.w(TAG, "strToPinyin: StrToPinyinRes is null");
            return null;
        }
        ArrayList<Bundle> list = new ArrayList<>();
        Bundle ps;
        for (StrToPinyinRes t : tempList) {
            ps = new Bundle();
            ps.putString(FIRSTLETTERPOS, t.getFirstLetterPos());
            ps.putString(PINYIN, t.getPinyin());
            ps.putString(FIRSTLETTERS, t.getFirstLetters());
            list.add(ps);
        }
        bundle.putSerializable("List", list);

        return bundle;
    }

    /**
     * unregister the SAU update broadcast.
     */
    public static void unregisterSAUBroadcast() {
        // Uses the context stored by init, so it acts on the same context the resources were set
        // up with.
        SAUUpdateBroadcastUtil.getInstance()
                .unRegisterSAUBroadcast(ContextUtils.getContext());
    }
}

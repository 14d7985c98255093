/*
 * Serves two kinds of reads through query plus an "info" method through call. Engine searches go
 * querySearch → doSearch → cursor extras → finalizeSearchRequest. Raw-row reads parse a
 * StandardQueryRequest and map each namespace#schemaType pair to a configured resource. Each
 * resource's metainfo table is then queried with a generated selection and projection, and all
 * rows are merged into one MatrixCursor of standard columns plus a metadata JSON column. Both
 * query and call hold an AppInitializer permit for their whole run. Search statistics and the
 * buried event read the thread's SearchContextHolder context, so finalizeSearchRequest must run
 * before that context is cleared. Failures are reported either as cursor error extras via
 * SearchResultHelper.setCursorError or as OperationCanceledException.
 */
package com.oplus.oss.provider;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.reflect.TypeToken;
import com.oplus.oss.bussiness.framework.IndexStatusManager;
import com.oplus.oss.bussiness.framework.search.PackageSearchRequest;
import com.oplus.oss.bussiness.framework.search.RemoteSearchRequest;
import com.oplus.oss.bussiness.framework.search.SearchIndex;
import com.oplus.oss.bussiness.framework.search.SearchRequest;
import com.oplus.oss.bussiness.framework.search.SearchResultHelper;
import com.oplus.oss.bussiness.framework.search.ThemeDataHelper;
import com.oplus.oss.common.GsonHelper;
import com.oplus.oss.common.eventtrack.BuriedManager;
import com.oplus.oss.common.eventtrack.BuriedModel;
import com.oplus.oss.common.exception.IllegalConfigException;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.SearchQueryPrefs;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.config.IndexConfig;
import com.oplus.oss.config.index.StoreFieldConfig;
import com.oplus.oss.enginecore.exception.AbstractException;
import com.oplus.oss.enginecore.exception.AssembleCursorException;
import com.oplus.oss.enginecore.exception.AuthorityException;
import com.oplus.oss.enginecore.exception.FatalException;
import com.oplus.oss.enginecore.exception.IllegalRequestArgumentException;
import com.oplus.oss.enginecore.exception.InternalSearchException;
import com.oplus.oss.enginecore.exception.NormalException;
import com.oplus.oss.enginecore.exception.ResourceNotAvailableException;
import com.oplus.oss.enginecore.exception.SearchCancelException;
import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.SearchContextHolder;
import com.oplus.oss.enginecore.searchengine.SimpleSearchFactory;
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList;
import com.oplus.oss.enginecore.searchengine.explainvalue.AssembleFactory;
import com.oplus.oss.enginecore.searchengine.explainvalue.IAssemble;
import com.oplus.oss.enginecore.searchengine.searchprocess.SearchProcess;
import com.oplus.oss.enginecore.searchengine.syntax.SyntaxRequest;
import com.oplus.oss.enginecore.storageengine.DatabaseHelper;
import com.oplus.oss.enginecore.storageengine.prefs.ScopedPrefs;
import com.oplus.oss.enginecore.storageengine.utils.StorageUtils;
import com.oplus.oss.initialization.AppInitializer;
import com.oplus.oss.provider.data.BoundaryType;
import com.oplus.oss.provider.data.NumericBoundary;
import com.oplus.oss.provider.data.NumericConstraint;
import com.oplus.oss.provider.data.QueryCondition;
import com.oplus.oss.provider.data.StandardQueryRequest;
import com.oplus.oss.util.DebugLogger;
import com.search.queryparser.base.SyntaxRequest.ExecuteResultExtras;
import com.search.queryparser.base.SyntaxRequest.SearchStrategy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only query with a Bundle and call do work; the legacy query, getType, insert, update and delete
 * overloads all throw UnsupportedOperationException.
 */
public class SearchProvider extends ContentProvider {
    /**
     *  统计搜索策略相关的常量定义
     */
    // 分割不同的搜索策略的符号
    public static final String STATISTICS_SEARCH_STRATEGY_SPLIT_SYMBOL = ",";
    // 组装一个搜索策略的符号
    public static final String STATISTICS_SEARCH_STRATEGY_JOIN_SYMBOL = "=";
    // 记录所有搜索策略的集合（仅存id）
    public static final String CUSTOM_STRATEGY_SET = "customStrategySet";
    // 记录今日多个不同的搜索策略各自被使用的次数
    public static final String CUSTOM_STRATEGY_COUNT = "customStrategyCount";
    // 搜索事务执行成功总次数
    public static final String SEARCH_SUCCESS_COUNT = "searchSuccess";
    // 搜索事务执行失败总次数
    public static final String SEARCH_FAILED_COUNT = "searchFailed";

    private static final String TAG = "SearchProvider";
    /**
     * callInternal accepts only this method name and rejects any other with
     * IllegalRequestArgumentException code 2.
     */
    private static final String INFO_METHOD = "info";
    /**
     * Default result message, so a successful search or raw read still carries "success" with
     * error code 0 in its cursor error extras.
     */
    private static final String PROCESS_OK_MSG = "success";
    /** 原始数据查询URI常量 */
    private static final String URI_QUERY_RAW_DATA = "content://com.oplus.dmp.personax.data";
    /** 标准列名顺序 */
    private static final String[] STANDARD_COLUMN_ORDER = {
        "idCom",
        "namespaceCom",
        "schemaTypeCom",
        "sourceCom",
        "documentScoreCom",
        "createTimeCom",
        "updateTimeCom",
        "eventTimeCom",
        "locationCom",
        "poiCom",
        "retentionPolicyCom",
        "documentTtlMillisCom",
        "titleCom",
        "alternateNamesCom",
        "descriptionCom",
        "extraInfoCom",
        "keywordsCom",
        "entitiesCom",
        "categoriesCom",
        "accessCountCom",
        "lastAccessTimeCom"
    };
    /** 元数据列名 */
    private static final String COLUMN_META_DATA = "metadata"; // 用于存储非标准列数据的 JSON

    /**
     * Returns false and does no setup; each entry point instead waits on AppInitializer permits or
     * readiness when it is called.
     */
    @Override
    public boolean onCreate() {
        return false;
    }

    /**
     * 检查请求是否为 ThemeData 查询。
     */
    private boolean isThemeDataQuery(Uri uri) {
        List<String> segments = uri.getPathSegments();
        // A URI with fewer than two segments is never a theme query, so short paths fall through
        // to queryInternal.
        return segments.size() >= 2 && "themeData".equals(segments.get(1));
    }

    /**
     * Only the Bundle-based query overload below is served; callers using the selection-string
     * form get this exception.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        throw new UnsupportedOperationException();
    }

    /**
     * Acquires a permit before any work and releases it in the finally below, so at most as many
     * queries as AppInitializer allows run at once.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, Bundle queryArgs, CancellationSignal cancellationSignal) {
        try {
            // The acquire sits in its own try so that an interrupted wait never reaches the
            // finally that releases a permit it never got.
            AppInitializer.getInstance().acquirePermit();
        } catch (InterruptedException e) {
            DmpLog.error(TAG, "acquire permit happen exception , " + AppInitializer.getInstance().describePermits());
            // An interrupted wait is reported with code 7006 and surfaces to the caller as
            // OperationCanceledException rather than an empty cursor.
            AbstractException callException = new NormalException(e, 7006);
            BuriedManager.getInstance().submit(BuriedModel.createExceptionEventSimple(callException, e.toString()));
            throw new OperationCanceledException(e.toString());
        }
        try {
            if (isThemeDataQuery(uri)) {
                // Without queryArgs the theme helper still runs, with null selection, arguments
                // and sort order.
                if (queryArgs == null) {
                    DmpLog.info(TAG, "queryArgs is null");
                    return ThemeDataHelper.query(uri, projection, null, null, null);
                } else {
                    // 从queryArgs中获取完整的DmpCursorLoader查询参数
                    String selection = queryArgs.getString(ContentResolver.QUERY_ARG_SQL_SELECTION);
                    // Selection, its arguments and sort order are read from the standard
                    // ContentResolver query-argument keys, as packed by the Bundle form of
                    // ContentResolver.query.
                    String[] selectionArgs = queryArgs.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS);
                    String sortOrder = queryArgs.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER);
                    return ThemeDataHelper.query(uri, projection, selection, selectionArgs, sortOrder);
                }
            } else {
                // Every non-theme URI goes through queryInternal, which then picks raw-data or
                // search by authority.
                return queryInternal(uri, queryArgs);
            }
        } finally {
            // Released on success, on early return and on exception alike, which keeps the permit
            // count balanced.
            AppInitializer.getInstance().releasePermit();
        }
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    /**
     * Must be called while the thread's SearchContext is still set, because getResource and
     * getCustomStrategyIdKey read it; the context is cleared only at the end.
     */
    private static void finalizeSearchRequest(boolean isSuccess, Bundle queryArgs, String packageName, long start) {

        String resource = getResource(queryArgs);
        // A resource id of -1 means the index name is not configured, and in that case no
        // per-resource counters or strategy stats are written.
        int resourceId = ConfigManager.getInstance().getResourceId(resource);
        if (-1 != resourceId) {
            ScopedPrefs prefs = new ScopedPrefs(resourceId);
            // Success and failure are counted under separate keys in the resource's ScopedPrefs.
            String countKey = isSuccess ? SEARCH_SUCCESS_COUNT : SEARCH_FAILED_COUNT;
            long count = prefs.getLong(countKey, 0L);
            // Pre-increment so the stored value grows by one: a stored 4 is written back as 5, and
            // a missing key starts from 0 and becomes 1.
            prefs.putValue(countKey, ++count);

            // Strategy statistics are kept only for configured resources, next to the success or
            // failure counters.
            statisticsSearchStrategyCount(queryArgs, prefs, packageName);

        }
        SearchContext context = SearchContextHolder.getContext();
        if (context != null) {
            context.toLogString();
            // 记录搜索时间
            SearchQueryPrefs.setLastSearchQueryTime(getResource(queryArgs), System.currentTimeMillis());
        }
        // Missing context or request values fall back to an empty keyword, an empty stage-cost
        // JSON and version 0, so the record event is still built.
        String findKeyword = (context == null || context.getSyntaxRequest() == null) ? "" : context.getSyntaxRequest().getKeyword();
        String searchStageGson = (context == null || context.getStageCosts() == null) ? "" : GsonHelper.toJson(context.getStageCosts());
        int version = context == null ? 0 : context.getVersion();
        // Duration is wall-clock milliseconds from the start passed in by querySearch up to this
        // point, so it includes the statistics work above.
        BuriedModel recordEvent = BuriedModel.createSearchRecord(findKeyword, version, searchStageGson, isSuccess, System.currentTimeMillis() - start, resource);
        BuriedManager.getInstance().submit(recordEvent);

        // Clearing the context here keeps a later request on the same thread from reading this
        // request's SyntaxRequest or stage costs.
        SearchContextHolder.clearContext();
    }

    /**
     * 搜索过程。
     *
     * @param packageName 搜索包(调用方)名称。
     * @param index       搜索索引。
     * @param queryArgs   搜索参数。
     * @return 搜索结果。
     */
    public static Cursor doSearch(String packageName, SearchIndex index, Bundle queryArgs) throws Exception {
        DmpLog.debug(TAG, "process request start.");
        // The factory is created per call and is also handed to AssembleFactory, so the same
        // instance that built the process configures assembly.
        SimpleSearchFactory factory = new SimpleSearchFactory();
        SearchProcess searchProcess = factory.createProcess(packageName, queryArgs);
        //校验配置是否存在
        if (!factory.isIndexConfigured(index)) {
            DmpLog.report(TAG, "index Configure is null");
            return null;
        }
        //获取搜索结果
        final CombinedResultList mergedResult = searchProcess.search(packageName, queryArgs, index);
        DmpLog.debug(TAG, "process request success.");
        SearchContext searchContext = SearchContextHolder.getContext();

        IAssemble assembler = AssembleFactory.create(searchContext, mergedResult, factory);

        // A null assembler also yields null, which querySearch turns into an empty cursor carrying
        // its error extras.
        if (assembler == null) {
            DmpLog.error(TAG, "assemble plugin is null.");
            return null;
        }
        Cursor cursor = assembler.assemble();
        // Index status and experiment info are written into cursor extras only after assembly,
        // since both need the assembled cursor.
        appendRequestIndexStatus(cursor);
        setExperimentInfo(cursor, searchContext);
        // Marks the assembly stage in the context's stage costs, which finalizeSearchRequest later
        // serialises into the record event.
        searchContext.recordStage("assembleResult");
        DebugLogger.log(TAG, "process result success " + cursor.getCount());
        return cursor;
    }

    /**
     * Puts the index's init status under "indexStatus" in the cursor extras, using the index named
     * by the current context's SyntaxRequest.
     */
    private static void appendRequestIndexStatus(Cursor cursor) {
        SearchContext searchContext = SearchContextHolder.getContext();
        String index = searchContext.getSyntaxRequest().getIndex();
        int statusCode = IndexStatusManager.getInstance().getInitStatus(index);
        Bundle bundle = cursor.getExtras();
        DmpLog.info(TAG, "setIndexStatus:" + statusCode);
        // An empty extras bundle is swapped for a fresh one attached with setExtras, so the put
        // never lands in a shared empty instance; a non-empty bundle returned by getExtras is
        // written in place.
        if (bundle.isEmpty()) {
            bundle = new Bundle();
            cursor.setExtras(bundle);
        }
        bundle.putInt("indexStatus", statusCode);
    }

    /**
     * 尝试统计请求使用的搜索策略
     *
     * @param queryArgs 请求的扩展结构体
     * @param prefs 该index对应的sp
     * @param packageName 调用方包名
     */
    private static void statisticsSearchStrategyCount(Bundle queryArgs, ScopedPrefs prefs, String packageName) {
        // 统计搜索策略
        try {
            // The stored id list is read before the per-key counter is bumped, and is written back
            // only when this id is new.
            String customStrategySet = prefs.getString(CUSTOM_STRATEGY_SET, null);

            String customStrategyIdKey = getCustomStrategyIdKey(queryArgs, packageName);
            DmpLog.info(TAG, String.format(Locale.US, "customStrategyIdKey is %s", customStrategyIdKey));
            // No key means neither a context nor a parsable request was available, so nothing is
            // counted.
            if (TextUtils.isEmpty(customStrategyIdKey)) {
                DmpLog.debug(TAG, "customStrategyIdKey is null");
                return;
            }
            long strategyCount = prefs.getLong(customStrategyIdKey, 0L);
            // Each distinct package/strategy/experiment key has its own counter, e.g. "pkg_7_3"
            // stored as 2 becomes 3.
            prefs.putValue(customStrategyIdKey, ++strategyCount);

            String[] customStrategySets;
            // An absent or empty list starts as no ids rather than one empty id, which splitting
            // an empty string would give.
            if (TextUtils.isEmpty(customStrategySet)) {
                customStrategySets = new String[0];
            } else {
                DmpLog.info(TAG, String.format(Locale.US, "strategySetStr is %s", customStrategySet));
                customStrategySets = customStrategySet.split(STATISTICS_SEARCH_STRATEGY_SPLIT_SYMBOL);
            }

            // Set semantics drop repeats in the stored list; the rejoined list follows HashSet
            // order, not the order ids were first seen.
            Set<String> strategySet = new HashSet<>(Arrays.asList(customStrategySets));

            // Example: stored "a_1_0,b_-1_0" with key "a_1_0" only bumps that counter, while key
            // "c_2_0" also rewrites the list with three ids.
            if (!strategySet.contains(customStrategyIdKey)) {
                DmpLog.info(TAG, String.format(Locale.US, "strategySet do not exist %s", customStrategyIdKey));
                strategySet.add(customStrategyIdKey);
                prefs.putValue(CUSTOM_STRATEGY_SET, String.join(STATISTICS_SEARCH_STRATEGY_SPLIT_SYMBOL, strategySet));
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed, because this runs inside querySearch's finally
            // and must not replace the search's own result or exception.
            DmpLog.errorWithThrowable(TAG, "finalizeSearchRequest error:", e);
        }

    }

    private static String getCustomStrategyIdKey(Bundle queryArgs, String packageName) {

        // Prefers the parsed SyntaxRequest in the current context; the raw request JSON is parsed
        // only when no context or request exists.
        SearchContext context = SearchContextHolder.getContext();

        if (context != null && context.getSyntaxRequest() != null) {
            SyntaxRequest syntaxRequest = context.getSyntaxRequest();
            // Formats package, custom strategy id and experiment id joined by underscores, e.g.
            // package "p", strategy 7, experiment 3 gives "p_7_3".
            return String.format(Locale.US, "%s_%s_%d",
                    packageName,
                    syntaxRequest.getCustomStrategyID(),
                    syntaxRequest.getExperimentID());
        } else {

            // Without queryArgs or a "request" string there is nothing to parse, and null tells
            // the caller to skip counting.
            if (queryArgs == null) {
                DmpLog.debug(TAG, "queryArgs is null");
                return null;
            }

            String requestStr = queryArgs.getString("request");
            if (requestStr == null) {
                DmpLog.debug(TAG, "in queryArgs ,request is null");
                return null;
            }

            try {
                JSONObject request = new JSONObject(requestStr);
                // getJSONObject throws when "searchStrategy" is missing, which lands in the catch
                // below and yields null.
                JSONObject searchStrategy = request.getJSONObject("searchStrategy");
                // Absent ids default to "-1" for the strategy and "0" for the experiment, so
                // {"searchStrategy":{}} from package "p" gives "p_-1_0".
                String customStrategyID = "-1";
                if (searchStrategy.has("customStrategyID")) {
                    DmpLog.info(TAG, "in searchStrategy , exist customStrategyID");
                    customStrategyID = searchStrategy.getString("customStrategyID");
                }
                String experimentID = String.valueOf(0);
                if (searchStrategy.has("experimentID")) {
                    DmpLog.info(TAG, "in searchStrategy , exist experimentID");
                    experimentID = searchStrategy.getString("experimentID");
                }
                return String.format(Locale.US, "%s_%s_%s",
                        packageName,
                        customStrategyID,
                        experimentID);

            } catch (JSONException e) {
                DmpLog.errorWithThrowable(TAG, "parse request happen error : ", e);
            }

            return null;
        }

    }

    /**
     * 尝试通过request或 Context 中的SyntaxRequest 获取 requestIndex||index
     *
     * @return 索引名称，获取失败时返回Unknown
     */
    private static String getResource(Bundle queryArgs) {
        // The context's non-empty index wins over anything in queryArgs, so after a search the
        // parsed index is used.
        SearchContext context = SearchContextHolder.getContext();
        if (context != null) {
            SyntaxRequest syntaxRequest = context.getSyntaxRequest();
            if (syntaxRequest != null) {
                String index = syntaxRequest.getIndex();
                if (!TextUtils.isEmpty(index)) {
                    return index;
                }
            }
        }

        if (queryArgs == null) {
            // "Unknown" is also the name used for statistics and buried events when no request is
            // present.
            return "Unknown";
        }
        // Falls back to the "index" field of the raw request JSON; a missing field throws inside
        // the try and ends as "Unknown".
        String request = queryArgs.getString("request");

        if (request == null) {
            return "Unknown";
        }

        try {
            JSONObject json = new JSONObject(request);
            return json.getString("index");
        } catch (JSONException e) {
            DmpLog.errorWithThrowable(TAG, "parse request happen error : ", e);
        }
        return "Unknown";
    }

    /**
     * Logs the exception and decides whether the caller sees it: the search continues to an
     * error-carrying cursor only for RemoteSearchRequest callers or ResourceNotAvailableException.
     */
    private static void throwNotRemoteRequestException(Exception e, SearchRequest searchRequest) {
        DmpLog.errorWithThrowable(TAG, e.toString(), e);
        // A null request counts as not remote, so failures before getQueryProcessor returns are
        // thrown unless they are ResourceNotAvailableException.
        if (searchRequest == null || !(searchRequest instanceof RemoteSearchRequest)) {
            if (!(e instanceof ResourceNotAvailableException)) {
                // Thrown from inside a catch block, this still passes through querySearch's
                // finally, so statistics are recorded before it propagates.
                throw new OperationCanceledException(e.toString());
            }
        }
    }

    public Cursor queryInternal(Uri uri, Bundle queryArgs) {
        // Only the authority is compared, so any path under the raw-data authority goes to the
        // raw-row reader; every other URI, or a null URI, runs a search.
        if (uri != null && Objects.equals(Uri.parse(URI_QUERY_RAW_DATA).getAuthority(), uri.getAuthority())) {
            return queryRawDataFromDatabase(queryArgs);
        }
        return querySearch(uri, queryArgs);
    }

    public Cursor querySearch(Uri uri, Bundle queryArgs) {
        // ret, errCode and resultMsg are set by the try or the catches below and written into the
        // cursor extras at the end.
        Cursor ret = null;
        int errCode = 0;
        long start = System.currentTimeMillis();
        String resultMsg = PROCESS_OK_MSG;
        SearchRequest searchRequest = null;
        String packageName = "";

        AppInitializer.getInstance().isAppAvailable("query", getCallingPackage());

        // 检测存储可用
        boolean lowStorage = StorageUtils.isLowStorageCached();
        if (lowStorage) {
            throw new OperationCanceledException("available storage is not enough");
        }

        // 搜索结束后无论成功、失败或抛出异常都需要收尾统计
        boolean isSuccess = false;
        try {
            try {
                // Built from the calling package, the URI and queryArgs; its name is the package
                // used for the buried-event context and the search.
                searchRequest = getQueryProcessor(uri, queryArgs);
                packageName = searchRequest.getName();
                BuriedManager.getInstance().setMessageContext(packageName);
                // 校验调用方是否有访问dmp的权限
                searchRequest.checkAuthority();

                // Full query arguments are logged only in debug builds, and then passed through
                // DmpLog.sanitize.
                if (DmpLog.isApkInDebug()) {
                    DmpLog.info(TAG, "package [" + getCallingPackage() + "] starts search args [" + DmpLog.sanitize(queryArgs) + "]");
                }

                // A blocked request returns its blocked cursor from inside the try, so the finally
                // still runs but the error extras below are not set on it.
                if (searchRequest.isBlocked()) {
                    ret = SearchResultHelper.buildBlockedCursor(searchRequest);
                    return ret;
                }

                // 执行本次搜索事务
                ret = doSearch(packageName, searchRequest.getIndex(), queryArgs);
                isSuccess = true;
            } catch (IllegalRequestArgumentException | AuthorityException | SearchCancelException | ResourceNotAvailableException e) {

                // Request-argument, authority, cancel and resource errors keep their own error
                // codes in the cursor extras.
                errCode = e.getErrorCode();
                resultMsg = e.toString();

                BuriedManager.getInstance().submit(BuriedModel.createServiceExceptionEvent(getResource(queryArgs), e, "Authority or input request illegal:"));
                // For remote requests, or resource-unavailable errors, the method continues and
                // returns an empty cursor carrying errCode and resultMsg.
                throwNotRemoteRequestException(e, searchRequest);
            } catch (InternalSearchException | FatalException | IllegalConfigException | AssembleCursorException e) {
                // All internal, fatal, config and assembly errors report the fixed code 21 instead
                // of the exception's own code.
                errCode = 21;
                resultMsg = e.toString();

                BuriedManager.getInstance().submit(BuriedModel.createServiceExceptionEvent(getResource(queryArgs), e, "Internal search error"));
                throwNotRemoteRequestException(e, searchRequest);
            } catch (AbstractException e) {
                // Other engine exceptions carry the request's package name in the logged and
                // reported message.
                String errorMsg = "[" + packageName + "] called, runtime error:" + e.toString();
                DmpLog.error(TAG, errorMsg);
                errCode = e.getErrorCode();
                resultMsg = e.toString();

                BuriedManager.getInstance().submit(BuriedModel.createServiceExceptionEvent(getResource(queryArgs), e, errorMsg));
                throwNotRemoteRequestException(e, searchRequest);
            } catch (Exception e) {
                // 捕获其他异常
                DmpLog.errorWithThrowable(TAG, "search unknown fail, e:" + e, e);
                // Unexpected exceptions report -1, and resultMsg takes getMessage, which may be
                // null.
                errCode = -1;
                resultMsg = e.getMessage();
                // Wrapped in NormalException with code 13003 so the buried event has an
                // engine-style exception to report.
                BuriedManager.getInstance().submit(BuriedModel.createServiceExceptionEvent(getResource(queryArgs), new NormalException(e, 13003), "Unknown search error"));
                throwNotRemoteRequestException(e, searchRequest);
            }
        } finally {
            // Statistics use the caller package from getCallingPackage, not the request name, for
            // the strategy key.
            finalizeSearchRequest(isSuccess, queryArgs, getCallingPackage(), start);
        }

        // A zero-column cursor stands in for any missing result, so the error extras always have a
        // cursor to live on.
        if (ret == null) {
            ret = new MatrixCursor(new String[]{});
        }
        // Also runs on success, writing "success" and code 0, so callers can read the outcome from
        // the extras either way.
        SearchResultHelper.setCursorError(ret, resultMsg, errCode);

        return ret;
    }

    /**
     * 查询原始数据的入口方法，request需为StandardQueryRequest格式。
     */
    private Cursor queryRawDataFromDatabase(Bundle queryArgs) {
        // Every path below returns a cursor whose extras carry a message and code; this method
        // throws none of the errors it catches.
        Cursor ret = null;
        int errCode = 0;
        String resultMsg = PROCESS_OK_MSG;

        // A missing bundle is rejected with code 2 before any authority check.
        if (queryArgs == null) {
            DmpLog.error(TAG, "bundle queryArgs is null");
            ret = new MatrixCursor(new String[]{});
            SearchResultHelper.setCursorError(ret, "bundle queryArgs is null", 2);
            return ret;
        }

        String packageName = getCallingPackage();
        try {
            // No URI is passed, so the request is built only from the calling package and
            // queryArgs.
            SearchRequest searchRequest = getQueryProcessor(null, queryArgs);
            // 校验调用方是否有访问dmp的权限
            searchRequest.checkAuthority();

            // The StandardQueryRequest JSON travels in the "request" key of queryArgs.
            String queryConditionJson = queryArgs.getString("request");
            if (!TextUtils.isEmpty(queryConditionJson)) {

                DmpLog.info(TAG, String.format("package[%s] queries raw data using StandardQueryRequest format", packageName));
                DmpLog.info(TAG, "queryConditionJson: " + queryConditionJson);

                // 解析StandardQueryRequest格式的请求参数
                String requestType = queryArgs.getString("requestType");
                // requestType must equal the simple class name "StandardQueryRequest"; anything
                // else, including absent, returns code 2 with an empty cursor.
                if (!StandardQueryRequest.class.getSimpleName().equals(requestType)) {
                    DmpLog.error(TAG, "Invalid requestType");
                    errCode = 2;
                    resultMsg = "Invalid requestType";
                    ret = new MatrixCursor(new String[]{});
                    SearchResultHelper.setCursorError(ret, resultMsg, errCode);
                    return ret;
                }

                // Gson parses into StandardQueryRequest; an unparsable string surfaces either as
                // null here or as an exception caught below with 13003.
                StandardQueryRequest request = (StandardQueryRequest) GsonHelper.fromJsonType(queryConditionJson,
                    new TypeToken<StandardQueryRequest>() {}.getType());
                // Empty conditions are rejected with code 2; a parsed request whose conditions
                // list is null throws here and ends in the generic catch with 13003.
                if (request == null || request.getConditions().isEmpty()) {
                    DmpLog.error(TAG, "Invalid StandardQueryRequest format or empty conditions");
                    errCode = 2;
                    resultMsg = "Invalid StandardQueryRequest format or empty conditions";
                    ret = new MatrixCursor(new String[]{});
                    SearchResultHelper.setCursorError(ret, resultMsg, errCode);
                    return ret;
                }
                DmpLog.info(TAG, String.format(Locale.US, "StandardQueryRequest parsed successfully, conditions count: %d",
                    request.getConditions().size()));
                // The merged cursor from all conditions and resources; its extras are still set
                // after the try.
                ret = queryWithStandardConditions(request.getConditions());
                DmpLog.debug(TAG, String.format(Locale.US, "StandardQueryRequest query returned %d rows", ret.getCount()));
            } else {
                // A missing or empty "request" gives an empty cursor with code 13003 rather than
                // code 2.
                resultMsg = "queryRawData request param queryCondition is null";
                ret = new MatrixCursor(new String[]{});
                errCode = 13003;
            }

        } catch (AuthorityException e) {
            // 权限异常
            DmpLog.error(TAG, "queryRawData AuthorityException:" + e.getMessage());
            // Authority failures keep the exception's own code and name the caller package in the
            // message.
            errCode = e.getErrorCode();
            resultMsg = "[" + packageName + "] does not have permission to access dmp, e:" + e;
            DmpLog.error(TAG, resultMsg);
            ret = new MatrixCursor(new String[]{});
        } catch (AbstractException e) {
            // 业务异常
            resultMsg = "[" + packageName + "] queryRawData AbstractException:" + e.getMessage();
            DmpLog.error(TAG, resultMsg);
            // Other engine exceptions, including InternalSearchException from a failed database
            // query if it is one, keep their own code.
            errCode = e.getErrorCode();
            ret = new MatrixCursor(new String[]{});
        } catch (Exception e) {
            // 捕获其他异常
            errCode = 13003;
            DmpLog.errorWithThrowable(TAG, "queryRawData exception:" + e.getMessage(), e);
            resultMsg = e.getMessage();
            ret = new MatrixCursor(new String[]{});
        }

        // One shared exit that writes the message and code for success and for each caught
        // failure.
        SearchResultHelper.setCursorError(ret, resultMsg, errCode);

        return ret;
    }

    /**
     * 使用标准查询条件进行查询。
     */
    private Cursor queryWithStandardConditions(List<QueryCondition> conditions) {
        // Rows from every resource of every condition are collected first and merged into one
        // cursor at the end.
        List<CursorData> allCursorDataList = new ArrayList<>();
        // Union of the column names seen in returned rows, used to decide which standard columns
        // the result exposes.
        Set<String> foundColumnsInData = new HashSet<>();
        // Filled only after all queries, mapping each result column name to its position in the
        // merged row.
        Map<String, Integer> columnIndices = new HashMap<>();
        for (QueryCondition condition : conditions) {
            // 从QueryCondition中获取metadataColumns参数
            String[] originalMetadataColumns = null;
            // metadataColumns restricts which non-standard columns are fetched and put in the
            // metadata JSON; absent or empty means all of them.
            List<String> metadataColumnsList = condition.getMetadataColumns();
            if (metadataColumnsList != null && !metadataColumnsList.isEmpty()) {
                originalMetadataColumns = metadataColumnsList.toArray(new String[0]);
                DmpLog.debug(TAG, String.format(Locale.US, "Using metadataColumns from condition: %d columns",
                    originalMetadataColumns.length));
            } else {
                DmpLog.debug(TAG, "No metadataColumns specified in condition, will include all non-standard columns");
            }
            // A condition whose namespaces and schemaTypes yield no configured resource is skipped
            // rather than failing the request.
            List<String> targetResources = extractResourcesFromCondition(condition);
            DmpLog.report(TAG, "queryWithStandardConditions resources: " + targetResources);
            if (targetResources.isEmpty()) {
                DmpLog.report(TAG, "No valid resources found in condition, skip");
                continue;
            }
            // 为每个目标资源构建查询并执行
            // The sqlFilter and metadata column names are built per resource, because each
            // resource has its own IndexConfig.
            for (String resourceName : targetResources) {
                // 获取资源ID
                int resourceId = ConfigManager.getInstance().getResourceId(resourceName);
                // Resources are checked again because each one needs its own id for config lookups
                // and its database.
                if (resourceId == -1) {
                    DmpLog.report(TAG, "Invalid resource: " + resourceName + ", skip");
                    continue;
                }
                // The selection is rebuilt per resource because field-to-column mapping depends on
                // that resource's IndexConfig.
                SqlFilter sqlFilter = buildSqlFromConstraints(condition, resourceId);
                // A resource without store-field config, or whose lookup fails, has no projection
                // and is skipped.
                String[] defaultProjection = getDefaultProjectionForResource(resourceName);
                if (defaultProjection == null || defaultProjection.length == 0) {
                    DmpLog.report(TAG, "No projection available for resource: " + resourceName + ", skip");
                    continue;
                }
                // 根据metadataColumns过滤查询列（如果指定），在数据库查询层面过滤
                String[] metadataColumnsForResource = null;
                // Converted per resource, so "title" can become "titleCom" in one resource and
                // "title" in another.
                if (originalMetadataColumns != null && originalMetadataColumns.length > 0) {
                    // 将metadataColumns从索引字段名转换为原始列名
                    metadataColumnsForResource = convertMetadataColumnsToColumnNames(resourceId, originalMetadataColumns);
                    DmpLog.debug(TAG, String.format(Locale.US,
                        "Converted metadataColumns for resource %s: %d columns",
                        resourceName,
                        metadataColumnsForResource != null ? metadataColumnsForResource.length : 0));
                }
                // 过滤projection：只查询标准列和需要的metadata列
                String[] filteredProjection = filterProjection(defaultProjection, metadataColumnsForResource);
                if (filteredProjection == null || filteredProjection.length == 0) {
                    DmpLog.report(TAG, "No columns to query after filtering for resource: " + resourceName + ", skip");
                    continue;
                }
                DmpLog.debug(TAG, String.format(Locale.US,
                    "Querying resource %s with %d columns (filtered from %d)",
                    resourceName, filteredProjection.length, defaultProjection.length));
                // 执行查询，在查询层面过滤列
                Cursor cursor =
                    executeDatabaseQuery(resourceId, filteredProjection, sqlFilter.selection, sqlFilter.selectionArgs, null,
                        null);
                try {
                    // Empty results add nothing, so their columns do not count toward the result
                    // column set.
                    if (cursor.getCount() > 0) {
                        // 读取游标数据，传入metadataColumns参数以便处理metadata字段
                        CursorData cursorData = readCursorData(cursor, metadataColumnsForResource);
                        allCursorDataList.add(cursorData);
                        // 收集所有数据中实际存在的列名
                        Collections.addAll(foundColumnsInData, cursorData.columnNames);
                    } else {
                        DmpLog.debug(TAG, "No data found for resource: " + resourceName);
                    }
                } finally {
                    // Closed in finally because readCursorData copies the values, and the cursor
                    // must not outlive this loop even if reading fails.
                    cursor.close();
                }
            }
        }
        // 构建最终结果列名列表：只包含实际存在的标准列和需要的metadata列
        List<String> resultColumns = buildResultColumns(foundColumnsInData);
        // With no rows anywhere the found set is empty, so the returned cursor has just the
        // "metadata" column and no rows.
        if (allCursorDataList.isEmpty()) {
            DmpLog.debug(TAG, "No data found in any condition");
            return new MatrixCursor(resultColumns.toArray(new String[0]));
        }
        // 合并所有CursorData
        for (int i = 0; i < resultColumns.size(); i++) {
            columnIndices.put(resultColumns.get(i), i);
        }
        return mergeCursorDataWithMetadata(allCursorDataList, resultColumns, columnIndices);
    }

    /**
     * 构建最终结果列名：按标准列顺序保留数据中存在的标准列（去除"Com"后缀），最后追加metadata列。
     */
    private List<String> buildResultColumns(Set<String> foundColumns) {
        // Walks STANDARD_COLUMN_ORDER so the result keeps that fixed order, whatever order the
        // databases returned.
        List<String> resultColumns = new ArrayList<>();
        for (String standardColumn : STANDARD_COLUMN_ORDER) {
            for (String foundColumn : foundColumns) {
                // Case-insensitive match, then the Com suffix is dropped: found
                // {"titleCom","docID","idCom"} gives ["id","title","metadata"], and docID goes to
                // metadata.
                if (standardColumn.equalsIgnoreCase(foundColumn)) {
                    resultColumns.add(removeComSuffix(foundColumn));
                    break;
                }
            }
        }
        // "metadata" is appended even when no row has non-standard data, so
        // mergeCursorDataWithMetadata can rely on its index.
        resultColumns.add(COLUMN_META_DATA);
        return resultColumns;
    }

    /**
     * 过滤projection：保留标准列，以及指定的metadata列（未指定时保留所有非标准列）。
     *
     * @param projection 默认projection
     * @param metadataColumns 需要查询的metadata列名，可为null
     * @return 过滤后的projection
     */
    private String[] filterProjection(String[] projection, String[] metadataColumns) {
        // A HashSet removes duplicates but loses order; the merge reads columns by name, so order
        // is not needed here.
        Set<String> filtered = new HashSet<>();
        for (String standardColumn : STANDARD_COLUMN_ORDER) {
            for (String column : projection) {
                // Only projection entries equal to a standard name, ignoring case, are kept, so a
                // store field of type 3 like "titleCom" qualifies and "docID" does not.
                if (standardColumn.equalsIgnoreCase(column)) {
                    filtered.add(column);
                    break;
                }
            }
        }
        // Specified columns keep only matching non-standard columns, compared in lower case, e.g.
        // metadataColumns ["price"] with projection [docID, valid, titleCom, price] gives
        // {titleCom, price}.
        if (metadataColumns != null && metadataColumns.length > 0) {
            Set<String> lowerCaseMetadataColumns = new HashSet<>();
            for (String metadataColumn : metadataColumns) {
                lowerCaseMetadataColumns.add(metadataColumn.toLowerCase());
            }
            for (String column : projection) {
                if (!isStandardColumn(column) && lowerCaseMetadataColumns.contains(column.toLowerCase())) {
                    filtered.add(column);
                    DmpLog.debug(TAG, String.format("Including metadata column in projection: %s", column));
                }
            }
            // 提示projection中不存在的metadata列
            for (String metadataColumn : metadataColumns) {
                boolean found = false;
                for (String column : projection) {
                    if (metadataColumn.equalsIgnoreCase(column)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    DmpLog.report(TAG,
                        String.format("Metadata column '%s' not found in projection, will not be queried", metadataColumn));
                }
            }
        } else {
            // With no list, every non-standard column, including docID, valid, identification and
            // checksum, is fetched.
            for (String column : projection) {
                if (!isStandardColumn(column)) {
                    filtered.add(column);
                }
            }
            DmpLog.debug(TAG, String.format(Locale.US,
                "No metadataColumns specified, including all %d non-standard columns",
                filtered.size() - STANDARD_COLUMN_ORDER.length));
        }
        return filtered.toArray(new String[0]);
    }

    /**
     * 从QueryCondition中提取目标资源（namespace和schemaType的组合）。
     * namespaces和schemaTypes数量需相同，按索引一一对应。
     */
    private List<String> extractResourcesFromCondition(QueryCondition condition) {
        List<String> resources = new ArrayList<>();
        List<String> namespaces = condition.getNamespaces();
        List<String> schemaTypes = condition.getSchemaTypes();
        // Both lists must be non-empty, or the condition contributes no resources.
        if (namespaces == null || namespaces.isEmpty()) {
            DmpLog.report(TAG, "No namespaces in condition");
            return resources;
        }
        if (schemaTypes == null || schemaTypes.isEmpty()) {
            DmpLog.report(TAG, "No schemaTypes in condition");
            return resources;
        }
        // 检查namespaces和schemaTypes的数量关系
        if (namespaces.size() != schemaTypes.size()) {
            DmpLog.report(TAG, String.format(Locale.US,
                "namespaces size (%d) and schemaTypes size (%d) must be the same",
                namespaces.size(), schemaTypes.size()));
            return resources;
        }
        // 一一对应
        for (int i = 0; i < namespaces.size(); i++) {
            String namespace = namespaces.get(i);
            String schemaType = schemaTypes.get(i);
            // 构建URI格式：namespace#schemaType
            String uri = namespace + "#" + schemaType;
            // 尝试匹配到已知的resource名称
            String mappedResource = mapUriToResource(uri);
            // Unmapped pairs are dropped, and a resource named twice within one condition is
            // queried only once.
            if (!TextUtils.isEmpty(mappedResource) && !resources.contains(mappedResource)) {
                resources.add(mappedResource);
                DmpLog.debug(TAG, "Mapped URI " + uri + " to resource: " + mappedResource);
            }
        }
        return resources;
    }

    /**
     * 将URI格式（namespace#schemaType）映射到资源名称（用于获取IndexConfig）。
     * 例如：myNamespace#MyDocument -> 可能匹配到resource名称
     * 如果没有找到匹配的资源，直接返回null，记录日志。
     */
    private String mapUriToResource(String uri) {
        // 如果uri本身就是resource名称的格式，直接查找
        int resourceId = ConfigManager.getInstance().getResourceId(uri);
        // The joined name must itself be a configured resource name; no other translation is
        // attempted, and the input is returned unchanged.
        if (resourceId != -1) {
            return uri;
        }
        // 如果找不到，记录日志并返回null
        DmpLog.report(TAG, "Cannot map URI identifier to resource: " + uri);
        return null;
    }

    /**
     * SQL过滤信息（where子句和参数）。
     */
    public static class SqlFilter {
        /**
         * WHERE text with ? placeholders, joined by AND; never holds a value directly.
         */
        public String selection;
        /**
         * Bound values in the same order as the placeholders in selection.
         */
        public String[] selectionArgs;
    }

    /**
     * 根据QueryCondition构建SQL查询条件。
     * 处理字符串约束、数值约束以及valid字段为1的条件。
     *
     * @param condition 标准查询条件
     * @param resourceId 资源ID，用于按其IndexConfig转换字段名
     * @return SqlFilter 包含selection和selectionArgs
     */
    private SqlFilter buildSqlFromConstraints(QueryCondition condition, int resourceId) {
        // Clauses and their arguments are appended in step, so the nth ? always matches the nth
        // argument.
        SqlFilter sqlFilter = new SqlFilter();
        List<String> whereClauses = new ArrayList<>();
        List<String> selectionArgs = new ArrayList<>();
        // 1. 处理字符串约束
        Map<String, List<String>> stringConstraints = condition.getStringConstraints();
        // Each string field becomes one LIKE clause, or an OR group when it has several values.
        if (stringConstraints != null && !stringConstraints.isEmpty()) {
            for (Map.Entry<String, List<String>> entry : stringConstraints.entrySet()) {
                String constraintKey = entry.getKey();
                List<String> values = entry.getValue();
                // A field with no values adds no clause and no arguments.
                if (values == null || values.isEmpty()) {
                    continue;
                }
                // 字段名会拼接进SQL，只接受合法的标识符
                if (constraintKey == null || !constraintKey.matches("[A-Za-z_][A-Za-z0-9_]*")) {
                    // Keys failing the identifier pattern are skipped, since the field name is
                    // concatenated into the SQL while values are bound.
                    DmpLog.report(TAG, "Invalid constraint field: " + constraintKey + ", skip");
                    continue;
                }
                // 将constraintKey转换为数据库字段名
                String fieldName = convertFieldNameToColumn(resourceId, constraintKey);
                // 对于每个值，使用 LIKE 进行模糊匹配（支持多个值之间使用 OR）
                List<String> conditions = new ArrayList<>();
                // Each value is bound as %value%, so it matches anywhere in the column; % or _
                // inside a value still act as LIKE wildcards.
                for (String value : values) {
                    conditions.add(fieldName + " LIKE ?");
                    selectionArgs.add("%" + value + "%");
                }
                // Example: title (type 3) with ["a","b"] gives "(titleCom LIKE ? OR titleCom LIKE
                // ?)" with "%a%","%b%"; a single value needs no parentheses.
                if (conditions.size() == 1) {
                    whereClauses.add(conditions.get(0));
                } else {
                    whereClauses.add("(" + TextUtils.join(" OR ", conditions) + ")");
                }
            }
        }
        // 2. 处理数值约束
        Map<String, NumericConstraint> numericConstraints = condition.getNumericConstraints();
        // Each numeric field adds up to two range clauses; a missing boundary leaves that side
        // open.
        if (numericConstraints != null && !numericConstraints.isEmpty()) {
            for (Map.Entry<String, NumericConstraint> entry : numericConstraints.entrySet()) {
                String constraintKey = entry.getKey();
                NumericConstraint constraint = entry.getValue();
                // 字段名会拼接进SQL，只接受合法的标识符
                if (constraintKey == null || !constraintKey.matches("[A-Za-z_][A-Za-z0-9_]*")) {
                    DmpLog.report(TAG, "Invalid constraint field: " + constraintKey + ", skip");
                    continue;
                }
                // 将constraintKey转换为数据库字段名
                String fieldName = convertFieldNameToColumn(resourceId, constraintKey);
                NumericBoundary leftBoundary = constraint.getLeftBoundary();
                NumericBoundary rightBoundary = constraint.getRightBoundary();
                // 处理左边界（如 >= 或 >）
                if (leftBoundary != null) {
                    // A CLOSED left boundary is inclusive (>=), any other type exclusive (>).
                    String operator = leftBoundary.getBoundary() == BoundaryType.CLOSED ? ">=" : ">";
                    whereClauses.add(fieldName + " " + operator + " ?");
                    // Targets are bound as their String.valueOf text.
                    selectionArgs.add(String.valueOf(leftBoundary.getTarget()));
                }
                // 处理右边界（如 <= 或 <）
                if (rightBoundary != null) {
                    // Example: price (non-type-3) with left {CLOSED,10} and right {OPEN,20} gives
                    // "price >= ?" and "price < ?" with "10" and "20".
                    String operator = rightBoundary.getBoundary() == BoundaryType.CLOSED ? "<=" : "<";
                    whereClauses.add(fieldName + " " + operator + " ?");
                    selectionArgs.add(String.valueOf(rightBoundary.getTarget()));
                }
            }
        }
        // 3. 默认添加 valid=1 的条件
        whereClauses.add("valid = ?");
        selectionArgs.add(String.valueOf(1));
        if (!whereClauses.isEmpty()) {
            // Full example: the title and price constraints above give "(titleCom LIKE ? OR
            // titleCom LIKE ?) AND price >= ? AND price < ? AND valid = ?".
            sqlFilter.selection = TextUtils.join(" AND ", whereClauses);
            sqlFilter.selectionArgs = selectionArgs.toArray(new String[0]);
        } else {
            sqlFilter.selection = null;
            sqlFilter.selectionArgs = null;
        }
        return sqlFilter;
    }

    /**
     * 将字段名转换为数据库列名。
     * 系统固定字段（docID、valid、identification、checksum）不拼接"Com"后缀。
     * fieldNameType不为3的存储字段不拼接"Com"后缀，与默认projection一致。
     * 其他字段默认拼接"Com"后缀。
     *
     * @param resourceId 资源ID
     * @param fieldName 字段名
     * @return 数据库列名
     */
    private String convertFieldNameToColumn(int resourceId, String fieldName) {
        // The resource's IndexConfig decides the column first; a missing config or field falls
        // back to the name-only rule.
        IndexConfig indexConfig = ConfigManager.getInstance().getIndexConfig(resourceId);
        StoreFieldConfig storeFieldConfig = indexConfig == null ? null : indexConfig.getStoreFieldConfig(fieldName);
        // An exact-name store field whose fieldNameType is not 3 is used as is, e.g. "price" of
        // type 1 stays "price".
        if (storeFieldConfig != null && fieldName.equals(storeFieldConfig.getFieldName())
            && storeFieldConfig.getFieldNameType() != 3) {
            return fieldName;
        }
        // Everything else goes through the name-only rule: "title" of type 3 becomes "titleCom",
        // and an unknown "foo" becomes "fooCom".
        return convertFieldNameToColumn(fieldName);
    }

    /**
     * Name-only rule used when no store-field config decides the column; it mirrors how
     * getDefaultProjectionForResource names columns.
     */
    private String convertFieldNameToColumn(String fieldName) {
        // 系统固定字段不拼接"Com"
        if ("docID".equals(fieldName)
            || "valid".equals(fieldName)
            || "identification".equals(fieldName)
            || "checksum".equals(fieldName)) {
            // Only these four names pass through unchanged. Every other key gets Com appended,
            // e.g. title becomes titleCom; store fields whose fieldNameType is not 3 never get here.
            return fieldName;
        }
        // 其他字段默认拼接"Com"
        return fieldName + "Com";
    }

    /**
     * 根据资源名称获取默认的projection。
     * 默认projection包括：docID、valid、identification、checksum以及所有常规字段（storeFieldConfigs中的字段）。
     * 常规字段根据fieldNameType判断是否需要拼接"Com"后缀。
     *
     * @param resourceName 资源名称
     * @return 默认projection数组
     */
    private String[] getDefaultProjectionForResource(String resourceName) {
        try {
            // Resolves the id again from the name, so a name that stopped resolving still yields
            // null and the resource is skipped.
            int resourceId = ConfigManager.getInstance().getResourceId(resourceName);
            if (resourceId == -1) {
                DmpLog.report(TAG, "Invalid resource ID for: " + resourceName);
                return null;
            }
            IndexConfig indexConfig = ConfigManager.getInstance().getIndexConfig(resourceId);
            if (indexConfig == null) {
                DmpLog.report(TAG, "IndexConfig not available for resource: " + resourceName);
                return null;
            }
            List<StoreFieldConfig> storeFieldConfigs = indexConfig.getStoreFieldConfigs();
            // A resource with no store fields gets no projection at all, not just the four system
            // columns.
            if (storeFieldConfigs == null || storeFieldConfigs.isEmpty()) {
                DmpLog.report(TAG, "No store field configs for resource: " + resourceName);
                return null;
            }
            List<String> projectionList = new ArrayList<>();
            // 1. 添加系统固定字段
            projectionList.add("docID");
            projectionList.add("valid");
            projectionList.add("identification");
            projectionList.add("checksum");
            // 2. 添加storeFieldConfigs中的常规字段
            for (StoreFieldConfig config : storeFieldConfigs) {
                String fieldName = config.getFieldName();
                // A store field with the same name as an earlier entry, such as one named "valid",
                // is not added twice.
                if (fieldName != null && !projectionList.contains(fieldName)) {
                    // 根据fieldNameType判断是否需要拼接"Com"后缀
                    if (config.getFieldNameType() == 3) {
                        String columnName = fieldName + "Com";
                        if (!projectionList.contains(columnName)) {
                            projectionList.add(columnName);
                        }
                    } else {
                        projectionList.add(fieldName);
                    }
                }
            }
            if (projectionList.isEmpty()) {
                return null;
            }
            return projectionList.toArray(new String[0]);
        } catch (Exception e) {
            // Any failure yields null, which makes queryWithStandardConditions skip this resource.
            DmpLog.errorWithThrowable(TAG, "Error getting default projection for resource: " + resourceName, e);
            return null;
        }
    }

    /**
     * 将metadataColumns从索引字段名转换为原始列名。
     *
     * @param resourceId 资源ID
     * @param metadataColumns 按索引字段名传递的metadata列名数组
     * @return 原始列名数组
     */
    private String[] convertMetadataColumnsToColumnNames(int resourceId, String[] metadataColumns) {
        try {
            // Without an IndexConfig the method returns null, which the caller treats as no
            // filter, so all non-standard columns are fetched.
            IndexConfig indexConfig = ConfigManager.getInstance().getIndexConfig(resourceId);
            if (indexConfig == null) {
                DmpLog.report(TAG, "IndexConfig not available for resource ID: " + resourceId);
                return null;
            }
            List<String> columnNames = new ArrayList<>();
            for (String configName : metadataColumns) {
                // Null or empty names are ignored and add nothing.
                if (TextUtils.isEmpty(configName)) {
                    continue;
                }
                // 系统固定字段不转换，直接使用
                if ("docID".equals(configName)
                    || "valid".equals(configName)
                    || "identification".equals(configName)
                    || "checksum".equals(configName)) {
                    // System names pass through unchanged, and repeats are dropped throughout so
                    // each column appears once.
                    if (!columnNames.contains(configName)) {
                        columnNames.add(configName);
                    }
                    continue;
                }
                // 去掉"Com"后缀，得到索引字段名
                String fieldName = configName;
                // Callers may pass "title" or "titleCom"; both are reduced to "title" before the
                // config lookup.
                if (fieldName.endsWith("Com")) {
                    fieldName = fieldName.substring(0, fieldName.length() - 3);
                }
                // 查找对应的StoreFieldConfig
                StoreFieldConfig storeFieldConfig = indexConfig.getStoreFieldConfig(fieldName);
                if (storeFieldConfig != null) {
                    String originalFieldName = storeFieldConfig.getFieldName();
                    // Only an exact-name store field is converted; otherwise the caller's name is
                    // kept as given.
                    if (originalFieldName != null && originalFieldName.equals(fieldName)) {
                        // 成功转换为原始列名
                        if (storeFieldConfig.getFieldNameType() == 3) {
                            String columnName = fieldName + "Com";
                            if (!columnNames.contains(columnName)) {
                                columnNames.add(columnName);
                            }
                        } else {
                            if (!columnNames.contains(fieldName)) {
                                columnNames.add(fieldName);
                            }
                        }
                    } else {
                        // 无法转换，使用原始名称
                        if (!columnNames.contains(configName)) {
                            columnNames.add(configName);
                        }
                    }
                } else {
                    // Unknown fields are kept under their given name, e.g. "fooCom" stays
                    // "fooCom", and later match only if the projection has that exact column.
                    DmpLog.report(TAG, "StoreFieldConfig not found for field: " + fieldName + ", using original: " + configName);
                    // 找不到配置，使用原始名称
                    if (!columnNames.contains(configName)) {
                        columnNames.add(configName);
                    }
                }
            }
            // All-empty input returns null, which the caller treats as no filter rather than as an
            // empty one.
            if (columnNames.isEmpty()) {
                return null;
            }
            return columnNames.toArray(new String[0]);
        } catch (Exception e) {
            // Errors also return null, so a conversion failure widens the projection to all
            // non-standard columns.
            DmpLog.errorWithThrowable(TAG, "Error converting metadataColumns to column names for resource ID: " + resourceId, e);
            return null;
        }
    }

    /**
     * 执行数据库查询。
     *
     * @param resourceId 资源ID
     * @param projection 列投影
     * @param selection SQL WHERE子句
     * @param selectionArgs SQL WHERE子句参数
     * @param sortOrder 排序顺序
     * @param limit 限制
     * @return Cursor
     */
    private Cursor executeDatabaseQuery(int resourceId, String[] projection, String selection, String[] selectionArgs, String sortOrder, String limit) {
        try {
            DmpLog.debug(TAG, "executeDatabaseQuery selection: " + selection + " selectionArgs: " + Arrays.toString(selectionArgs));
            // Reads the "metainfo" table of the resource's own database without grouping; the
            // returned cursor belongs to the caller, which must close it.
            return DatabaseHelper.getHelper(resourceId)
                .getReadableDb()
                .query("metainfo",
                    projection,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    sortOrder,
                    limit);
        } catch (Exception e) {
            DmpLog.errorWithThrowable(TAG, "Error executing database query for resource ID: " + resourceId, e);
            // Every failure is rethrown as InternalSearchException code 5032, so one bad resource
            // aborts the whole raw read.
            throw new InternalSearchException("Failed to query database: " + e.getMessage(), 5032);
        }
    }

    /**
     * 读取游标中的全部数据。
     *
     * @param cursor 数据库查询游标
     * @param metadataColumns 查询时使用的metadataColumns
     * @return CursorData
     */
    private CursorData readCursorData(Cursor cursor, String[] metadataColumns) {
        // Column names come from the cursor, so rows keep whatever columns the filtered projection
        // actually returned.
        String[] columnNames = cursor.getColumnNames();
        List<Object[]> rows = new ArrayList<>();
        // moveToFirst is false on an empty cursor, leaving rows empty without entering the loop.
        if (cursor.moveToFirst()) {
            do {
                Object[] row = new Object[columnNames.length];
                for (int i = 0; i < columnNames.length; i++) {
                    // Values are copied out while the cursor is open, because the caller closes it
                    // right after.
                    row[i] = getCursorValue(cursor, i);
                }
                rows.add(row);
            } while (cursor.moveToNext());
        }
        // Carries the converted metadata column names so the merge can filter JSON keys with the
        // same names used in the query.
        return new CursorData(columnNames, rows, metadataColumns);
    }

    /**
     * 辅助类：存储游标数据。
     */
    public static class CursorData {
        /**
         * Column names in the order of each row's values.
         */
        public final String[] columnNames;
        /**
         * One Object[] per row, aligned with columnNames by index.
         */
        public final List<Object[]> rows;
        /** 查询时使用的metadataColumns（按索引字段名），用于处理metadata字段 */
        public final String[] metadataColumns;

        public CursorData(String[] columnNames, List<Object[]> rows, String[] metadataColumns) {
            this.columnNames = columnNames;
            this.rows = rows;
            this.metadataColumns = metadataColumns;
        }
    }

    /**
     * 判断列名是否为标准列。
     */
    private static boolean isStandardColumn(String columnName) {
        // Case-insensitive test against STANDARD_COLUMN_ORDER, so "TITLECOM" is standard while
        // "title" without the suffix is not.
        String lowerCaseColumn = columnName.toLowerCase();
        for (String standardColumn : STANDARD_COLUMN_ORDER) {
            if (standardColumn.toLowerCase().equals(lowerCaseColumn)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 合并多个CursorData并构建包含metadata列的MatrixCursor。
     *
     * @param cursorDataList 多个CursorData
     * @param resultColumns 最终结果列名列表
     * @param columnIndices 列名到索引的映射
     * @return MatrixCursor
     */
    private MatrixCursor mergeCursorDataWithMetadata(List<CursorData> cursorDataList,
        List<String> resultColumns,
        Map<String, Integer> columnIndices) {
        // All rows of every resource share these columns; a column a resource lacks stays null in
        // its rows.
        MatrixCursor finalCursor = new MatrixCursor(resultColumns.toArray(new String[0]));
        // Never null, because buildResultColumns appends "metadata" to every result column list.
        int metadataColIndex = columnIndices.get(COLUMN_META_DATA);

        for (CursorData cursorData : cursorDataList) {
            String[] dataColumnNames = cursorData.columnNames;
            String[] metadataColumns = cursorData.metadataColumns;
            DmpLog.debug(TAG, String.format(Locale.US,
                "Processing cursor data, metadataColumns: %s",
                metadataColumns != null ? Arrays.toString(metadataColumns) : "null (all non-standard columns)"));

            // Each source row becomes exactly one output row, with standard values placed by name
            // and the rest folded into JSON.
            for (Object[] row : cursorData.rows) {
                Object[] newRow = new Object[resultColumns.size()];
                Arrays.fill(newRow, null); // Initialize with nulls
                JSONObject metaDataJsonObject = new JSONObject();

                for (int i = 0; i < dataColumnNames.length; i++) {
                    String dataColName = dataColumnNames[i];
                    Object value = row[i];
                    if (isStandardColumn(dataColName)) {
                        // Standard column: map to its correct index in the final result row
                        String matchingResultColumn = findMatchingColumn(removeComSuffix(dataColName), columnIndices.keySet());
                        if (matchingResultColumn != null) {
                            Integer resultColIndex = columnIndices.get(matchingResultColumn);
                            if (resultColIndex != null) {
                                // 处理byte[]类型，转换为Base64字符串
                                if (value instanceof byte[]) {
                                    value = Base64.encodeToString((byte[]) value, Base64.NO_WRAP);
                                }
                                newRow[resultColIndex] = value;
                            }
                        }
                    } else {
                        // Non-standard column: add to metadata JSON
                        // 按照metadataColumns传递的外部字段进行过滤
                        boolean shouldInclude = true;
                        // The allowed list holds converted column names, compared to each database
                        // column name ignoring case.
                        if (metadataColumns != null && metadataColumns.length > 0) {
                            // 如果指定了metadataColumns参数，只添加指定的列
                            shouldInclude = false;
                            for (String allowedColumn : metadataColumns) {
                                if (allowedColumn.equalsIgnoreCase(dataColName)) {
                                    shouldInclude = true;
                                    break;
                                }
                            }
                        }
                        // 如果metadataColumns为null或空，则添加所有非标准列
                        if (shouldInclude) {
                            try {
                                // 处理byte[]类型，转换为Base64字符串
                                Object jsonValue = convertValueForJson(value);
                                // JSON keys drop the Com suffix; if both "price" and "priceCom"
                                // occur, the later column in cursor order wins.
                                metaDataJsonObject.put(removeComSuffix(dataColName), jsonValue);
                            } catch (JSONException e) {
                                DmpLog.reportWithThrowable(TAG, "Failed to add column to metadata JSON: " + dataColName, e);
                            }
                        }
                    }
                }

                // Add the metadata JSON string to the metadata column of the new row
                // 如果JSON对象为空（没有非标准列或所有非标准列都被过滤掉了），则设置为null
                if (metaDataJsonObject.length() > 0) {
                    newRow[metadataColIndex] = metaDataJsonObject.toString();
                    DmpLog.debug(TAG, String.format("Metadata JSON for row: %s", newRow[metadataColIndex]));
                } else {
                    newRow[metadataColIndex] = null; // metadata为空
                    DmpLog.debug(TAG, "Metadata JSON is empty, setting to null");
                }

                finalCursor.addRow(newRow);
            }
        }
        return finalCursor;
    }

    /**
     * 在现有列名中查找匹配的列名（忽略大小写）。
     */
    private String findMatchingColumn(String targetColumn, Set<String> availableColumns) {
        // Returns the first case-insensitive match in set iteration order, or null when none
        // exists.
        for (String available : availableColumns) {
            if (available.equalsIgnoreCase(targetColumn)) {
                return available;
            }
        }
        return null;
    }

    /**
     * 去除列名的"Com"后缀。
     * 仅处理当前列名存在“Com”后缀的场景
     */
    private String removeComSuffix(String columnName) {
        // Only the exact-case suffix is removed: "createTimeCom" → "createTime", "titlecom" is
        // unchanged, and "Com" alone becomes "".
        if (columnName.endsWith("Com")) {
            return columnName.substring(0, columnName.length() - 3);
        }
        return columnName;
    }

    /**
     * 从Cursor中获取对应列的值，根据游标的列类型进行类型安全的数据提取。
     * 支持以下数据类型：
     * - FIELD_TYPE_NULL: 返回null
     * - FIELD_TYPE_INTEGER: 返回Long值
     * - FIELD_TYPE_FLOAT: 返回Double值
     * - FIELD_TYPE_STRING: 返回String值
     * - FIELD_TYPE_BLOB: 返回byte[]
     *
     * @param cursor 数据库查询游标
     * @param columnIndex 列索引
     * @return 列值对象，可能为null
     */
    @SuppressLint("SwitchIntDef")
    private Object getCursorValue(Cursor cursor, int columnIndex) {
        // Null is checked first, so the type switch only sees non-null values.
        if (cursor.isNull(columnIndex)) {
            return null;
        }

        int columnType = cursor.getType(columnIndex);
        switch (columnType) {
            // Integers are read as long and floats as double, so values wider than int or float
            // keep full precision.
            case Cursor.FIELD_TYPE_INTEGER:
                // 整数类型，使用getLong以保留完整精度
                return cursor.getLong(columnIndex);
            case Cursor.FIELD_TYPE_FLOAT:
                // 浮点数类型，使用getDouble以保留完整精度
                return cursor.getDouble(columnIndex);
            case Cursor.FIELD_TYPE_STRING:
                // 字符串类型
                return cursor.getString(columnIndex);
            case Cursor.FIELD_TYPE_BLOB:
                // 二进制数据类型
                return cursor.getBlob(columnIndex);
            // Any other type code falls back to reading the value as a string.
            default:
                // 默认情况下使用getString获取值
                return cursor.getString(columnIndex);
        }
    }

    /**
     * 将Object值转换为适合JSON序列化的格式。
     * 特别处理byte[]类型，转换为Base64字符串。
     *
     * @param value 原始值
     * @return 适合JSON序列化的值
     */
    private Object convertValueForJson(Object value) {
        if (value == null) {
            // JSONObject.NULL keeps the key present with a JSON null; a plain null would leave the
            // key out.
            return JSONObject.NULL;
        }

        // 处理byte[]类型，转换为Base64字符串
        if (value instanceof byte[]) {
            // Same Base64 NO_WRAP encoding as standard columns, so blobs look alike in both
            // places.
            return Base64.encodeToString((byte[]) value, Base64.NO_WRAP);
        }

        // 其他类型直接返回，JSONObject.put会自动处理基本类型
        return value;
    }

    private static void setExperimentInfo(Cursor cursor, SearchContext context) {
        // Reads the current SyntaxRequest and its index, so the context must still hold the parsed
        // request when this runs.
        SyntaxRequest syntaxRequest = context.getSyntaxRequest();
        String index = syntaxRequest.getIndex();
        Bundle bundle = cursor.getExtras();
        // Same empty-extras swap as in appendRequestIndexStatus, so "experimentInfo" is written to
        // a bundle the cursor holds.
        if (bundle.isEmpty()) {
            bundle = new Bundle();
            cursor.setExtras(bundle);
        }
        //exeResultExtra为experimentInfo字符串
        String exeResultExtra = getExecuteExtra(syntaxRequest);
        // 新实验结构或方式传递过来
        if (exeResultExtra != null && !TextUtils.isEmpty(exeResultExtra.trim())) {
            // A non-blank execute-result string from the request's search strategy is passed
            // through unchanged; whitespace-only counts as absent.
            bundle.putString("experimentInfo", exeResultExtra);
            DmpLog.debug(TAG, "new experiment info = " + exeResultExtra);
        } else { // 旧实验结构或方式
            try {
                // Otherwise a JSON is built from the context's actually used ids and the request's
                // asked-for ids, plus the index name.
                JSONObject experimentJson = new JSONObject();
                experimentJson.put("index", index);
                experimentJson.put("realUsedExperimentId",
                    context.getUsedExperimentalId()); // 实际使用的实验id，确定值
                experimentJson.put("realUsedCustomStrategyId",
                    context.getUsedCustomStrategyId()); // 实际使用的自定义策略id，确定值
                experimentJson.put("requestCustomStrategyId",
                    syntaxRequest.getCustomStrategyID()); // 请求的自定义策略id
                experimentJson.put("requestedExperimentId", syntaxRequest.getExperimentID()); // 请求的实验id
                String strExperiment = experimentJson.toString();
                bundle.putString("experimentInfo", strExperiment);
                DmpLog.debug(TAG, "old experimentInfo : " + strExperiment);
            } catch (JSONException e) {
                DmpLog.error(TAG, "old  setExperimentInfo failed, JSONException : " + e.getMessage());
                // If the JSON cannot be built, the key is still set, to an empty string.
                bundle.putString("experimentInfo", "");
            }
        }
    }

    private static String getExecuteExtra(SyntaxRequest syntaxRequest) {
        // Each missing link in SyntaxRequest → SearchStrategy → ExecuteResultExtras returns null,
        // which setExperimentInfo treats as absent.
        if (syntaxRequest == null) {
            DmpLog.debug(TAG, "in getExecuteExtra , syntaxRequest = null");
            return null;
        }
        SearchStrategy searchStrategyObj = syntaxRequest.getSearchStrategyObj();
        if (searchStrategyObj == null) {
            DmpLog.debug(TAG, "in getExecuteExtra , searchStrategyObj = null");
            return null;
        }

        ExecuteResultExtras executeResultExtra = searchStrategyObj.getExecuteResultExtra();
        if (executeResultExtra == null) {
            DmpLog.debug(TAG, "in getExecuteExtra , executeResultExtra = null");
            return null;
        }

        return executeResultExtra.getExecuteResult();
    }

    /**
     * Same permit pattern as query; an interrupted wait reports code 7005 and throws
     * OperationCanceledException.
     */
    @Override
    public Bundle call(String authority, String method, String arg, Bundle extras) {
        //设置使用信号量
        try {
            // Acquired in its own try so an interrupted wait never releases a permit it did not
            // get.
            AppInitializer.getInstance().acquirePermit();
        } catch (InterruptedException e) {
            DmpLog.error(TAG, "acquire permit happen exception , " + AppInitializer.getInstance().describePermits());
            AbstractException callException = new NormalException(e, 7005);
            BuriedManager.getInstance().submit(BuriedModel.createExceptionEventSimple(callException, e.toString()));
            throw new OperationCanceledException(e.toString());
        }
        try {
            return callInternal(method, arg, extras);
        } finally {
            //释放信号量
            AppInitializer.getInstance().releasePermit();
        }
    }

    public Bundle callInternal(String method, String arg, Bundle extras) {
        // 检测存储可用
        boolean lowStorage = StorageUtils.isLowStorageCached();
        // Checked before the method name, so low storage rejects even unsupported methods.
        if (lowStorage) {
            throw new OperationCanceledException("available storage is not enough");
        }
        DmpLog.info(TAG,
            "call, package:" + getCallingPackage() + ", method:" + method + ", arg:" + arg + ", extras:" + DmpLog.sanitize(extras));
        // 设置埋点上下文信息
        BuriedManager.getInstance().setMessageContext(getCallingPackage());
        // 目前服务只支持info查询接口
        if (!TextUtils.equals(INFO_METHOD, method)) {
            // Unsupported methods are thrown before the try below, so no buried event is submitted
            // for them.
            String errStr = "Not support call method:" + method;
            throw new IllegalRequestArgumentException(errStr, 2);
        }
        // Stays empty until the request is built, so failures before that log "[]" as the caller
        // name.
        String name = "";

        // 创建返回的bundle
        Bundle ret = new Bundle();
        // Result bundle starts empty and is replaced only when every step succeeds.
        try {
            // 等待服务就绪
            AppInitializer.getInstance().waitForAppReady();
            String callingPackage = getCallingPackage();
            DmpLog.info(TAG, String.format("package[%s] calls dmp", callingPackage));
            // 构造查询处理器，实例中包含查询条件等
            SearchRequest request = getQueryProcessor(null, extras);
            // The request name is captured before the authority check so business-error messages
            // can name the caller.
            name = request.getName();
            // 校验调用方是否有访问dmp的权限
            request.checkAuthority();
            // 执行调用处理
            request.prepare();
            // 将处理结构封装返回
            ret = SearchResultHelper.buildSearchResult(request, name);
            // Logs the whole result bundle on success.
            DmpLog.info(TAG, "call result:" + ret);
        } catch (AuthorityException e) {
            // 权限异常
            DmpLog.error(TAG, "call AuthorityException:" + e.getMessage());
            String errorMsg = "[" + getCallingPackage() + "] does not have permission to access dmp , e:" + e.toString();
            DmpLog.error(TAG, errorMsg);
            // Authority and other engine errors are reported with the resource from extras, then
            // thrown as OperationCanceledException.
            BuriedManager.getInstance().submit(BuriedModel.createServiceExceptionEvent(getResource(extras), e, errorMsg));

            throw new OperationCanceledException(e.toString());
        } catch (AbstractException e) {
            // 业务异常
            String errorMsg = "[" + name + "] called, " + "AbstractException:" + e.getMessage();
            DmpLog.error(TAG, errorMsg);
            BuriedManager.getInstance().submit(BuriedModel.createServiceExceptionEvent(getResource(extras), e, errorMsg));

            throw new OperationCanceledException(e.toString());
        } catch (RuntimeException e) {
            DmpLog.error(TAG, "call RuntimeException:" + e.getMessage());
            NormalException normalException = new NormalException(e, 12002);
            BuriedManager.getInstance().submit(BuriedModel.createServiceExceptionEvent(getResource(extras), normalException, "Unknown search provider call error"));
            // Runtime errors are reported with code 12002 and rethrown unchanged.
            throw e;
        } catch (Exception e) {
            DmpLog.error(TAG, "call exception:" + e.getMessage());
            NormalException normalException =
                new NormalException(e, 13002);
            // Other checked exceptions are reported with code 13002 and not rethrown, so the
            // caller receives the empty bundle.
            BuriedManager.getInstance().submit(BuriedModel.createServiceExceptionEvent(getResource(extras), normalException, "Unknown search provider call error"));
        }

        // The empty Bundle created above is returned when a checked exception was swallowed.
        return ret;

    }

    /**
     * 获取查询处理器。
     *
     * @param uri  调用Uri。
     * @param args 调用参数。
     * @return 查询处理器。
     */
    public SearchRequest getQueryProcessor(Uri uri, Bundle args) {
        return new PackageSearchRequest(this.getCallingPackage(), uri, args);
    }

    /**
     * Writes are not supported here.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    /**
     * Deletes are not supported here.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}

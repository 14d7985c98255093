/*
 * Turns a search Bundle into results. Request interceptors run first; then the version, request
 * and type are read, a SearchContext is built and parsed into a syntax request, and the target
 * index is checked for availability. Caller details and the optional extract and bill-intent
 * attributes are stored on the context. The page cache is tried, and on a miss a plugin made from
 * the context runs the search. Failures surface as IllegalRequestArgumentException or
 * ResourceNotAvailableException with numeric codes.
 */
package com.oplus.oss.enginecore.searchengine;

import android.os.Bundle;
import android.text.TextUtils;

import com.oplus.oss.bussiness.framework.search.SearchIndex;
import com.oplus.oss.common.GsonHelper;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.InstanceCache;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.config.OSSConfig;
import com.oplus.oss.enginecore.exception.IllegalRequestArgumentException;
import com.oplus.oss.enginecore.exception.ResourceNotAvailableException;
import com.oplus.oss.enginecore.searchengine.aisearch.BillQueryIntent;
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList;
import com.oplus.oss.enginecore.searchengine.explainvalue.PageCache;
import com.oplus.oss.enginecore.searchengine.interceptor.AbstractRequestInterceptor;
import com.oplus.oss.enginecore.searchengine.interceptor.InterceptorRegistry;
import com.oplus.oss.enginecore.searchengine.searchplugin.SearchPlugin;
import com.oplus.oss.enginecore.searchengine.searchplugin.SearchPluginFactory;
import com.oplus.oss.enginecore.searchengine.syntax.SyntaxAnalyzer;
import com.oplus.oss.enginecore.searchengine.syntax.SyntaxRequest;
import com.oplus.oss.util.DebugLogger;

/**
 * 搜索引擎的搜索请求代理类，主要负责解析搜索请求参数、管理上下文环境信息
 */
public class SearchProxy {
    public static CombinedResultList processSearch(String source, Bundle args, SearchIndex inet)
            throws Exception{
        for (AbstractRequestInterceptor interceptor : InterceptorRegistry.INTERCEPTORS) {
            // Interceptors see the raw Bundle, in registry order, before any parameter is read.
            interceptor.process(args, source);
        }
        //解析入参
        String request = args.getString("request");
        String searchType = args.getString("searchType");
        final int version = parseVersion(args);
        Bundle additional = args.getBundle("additionalAttributes");
        DebugLogger.logMaybeMasked(TAG, String.format("searchType[%s] version[%s] request[%s]",
                searchType, version, request), false);
        // createContext rejects an empty searchType, so the equals call further down never sees
        // null.
        SearchContext mCtx = SearchProxy.createContext(searchType, request, version);
        if (mCtx.getSyntaxRequest() == null) {
            DmpLog.error(TAG, "process param fail, syntax request is null");
            throw new IllegalRequestArgumentException(
                    "process param fail, syntax request is null",
                    10
            );
        }
        String resource = mCtx.getSyntaxRequest().getIndex();
        // An index that is not available ends the request with code 13 before any search work
        // starts.
        if (!inet.isResourceAvailable(resource)) {
            String errMsg = "request resource " + resource + " init failed";
            throw new ResourceNotAvailableException(errMsg, 13);
        }
        DmpLog.debugMaybeMasked(TAG, "process param success, search parameters: " + mCtx.getSyntaxRequest().toString(), false);
        mCtx.setSourceName(source);
        String callingApp = args.getString("callingApp");
        if (callingApp != null) {
            mCtx.setCallingApp(callingApp);
        }
        if (additional != null) {
            String text = additional.getString("extractText");
            // Missing values default to type 0, max recall 1 and id -1. They are stored only if
            // extractText is present.
            int textType = additional.getInt("extractTextType");
            int maxNum = additional.getInt("groundTruthMaxRecall", 1);
            int id = additional.getInt("docId", -1);
            if (text != null) {
                mCtx.setExtractInfo(text, textType, id, maxNum);
            }
            String billQueryIntent = additional.getString("billQueryIntent");
            if (billQueryIntent != null) {
                BillQueryIntent params = GsonHelper.fromJson(billQueryIntent, BillQueryIntent.class);
                // If parsing yields null, the bill query intent is left unset.
                if (params != null) {
                    mCtx.setBillQueryIntent(params);
                }
            }
        }

        PageCache cache = InstanceCache.getInstance(PageCache.class);
        mCtx.setPageCache(cache);
        CombinedResultList result = null;
        // Cached pages are not used for the settings index or for ai searches, which always go to
        // the plugin.
        if(!"settings".equals(mCtx.getSyntaxRequest().getIndex()) && !searchType.equals("ai")) {
            result = cache.getResult(mCtx);
        }
        // if not cached, process the request
        if (result == null) {
            DebugLogger.log(TAG, "cache miss, process the request by search engine.");
            SearchPlugin searcher = SearchPluginFactory.createPlugin(mCtx);
            mCtx.setSearchPlugin(searcher);
            result = searcher.search();
        } else {
            DebugLogger.log(TAG, "cache hit, get result by page cache.");
        }

        // The context's version field receives the total count, or 0 when the search returned
        // null.
        mCtx.setVersion(result != null ? result.getTotalCount() : 0);
        return result;
    }

    private static final String TAG = "SearchProxy";

    public static int parseVersion(Bundle params) {
        // A version stored as a String makes getInt return the default -1, so it falls through to
        // the string check. An explicit int -1 is treated the same way.
        int version = params.getInt("version", -1);
        if (version != -1) {
            //原int为1的情况也兼容到100
            if (version == 1) {
                DmpLog.info(TAG, "input version [" + version +
                        "] is compatible, equals version [100]");
                return 100;
            }
            return version;
        }
        String stringVersion = params.getString("version");
        if (!TextUtils.equals("v1.0", stringVersion)) {
            throw new IllegalRequestArgumentException("input version [" + stringVersion + "] not allowed", 6);
        }
        DmpLog.info(TAG, "input version [" + stringVersion + "] is compatible, equals version [100]");
        return 100;
    }

    public static SearchContext recreateContext(SearchContext searchContext) {
        // The new context keeps only the search type and the request and uses version 100. It also
        // replaces the context held by SearchContextHolder.
        return createContext(searchContext.getSearchType(), searchContext.getRequest(),
                100);
    }

    public static SearchContext createContext(String searchType, String request, int version) {
        if (TextUtils.isEmpty(searchType) || TextUtils.isEmpty(request)) {
            throw new IllegalRequestArgumentException("input param is null",
                    3);
        }
        DmpLog.debug(TAG, "create search context");

        SearchContext mCtx = new SearchContext();
        // The context is registered before analysis, so later code on this path that reads
        // SearchContextHolder, such as buildSummary, gets this context.
        SearchContextHolder.setContext(mCtx);
        mCtx.setSearchType(searchType);
        mCtx.setRequest(request);

        // prepare syntax requests;
        SyntaxRequest syntaxRequest = SyntaxAnalyzer.analyze(mCtx);
        String resource = syntaxRequest.getIndex();
        // Only internal resources are checked against the version limit.
        if (ConfigManager.getInstance().isInternalResource(resource)
                && !isVersionAllowed(version, resource)) {
            throw new IllegalRequestArgumentException("input version not allowed",
                    6);
        }
        boolean opSuccess = syntaxRequest.parse(mCtx);
        if (!opSuccess) {
            throw new IllegalRequestArgumentException(
                    "syntax request parse illegal or index has no permission",
                    8);
        }
        return mCtx;
    }

    public static boolean isVersionAllowed(int version, String index) {
        int maxVersionOfIndex = OSSConfig.getInstance().getMaxResourceSearchVersionSupported(index);
        DmpLog.debug(TAG, index + " supported max search version is " + maxVersionOfIndex);
        // A version is allowed when it is supported globally or does not exceed the index's
        // maximum. Example: a maximum of 200 allows 150 even if 150 is not globally supported.
        return OSSConfig.getInstance().isSearchVersionSupported(version) || version <= maxVersionOfIndex;
    }
}

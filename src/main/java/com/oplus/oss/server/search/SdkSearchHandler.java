/*
 * Runs one SDK search request from start to finish. prepareSearch primes the optional tracker,
 * parses the Bundle into a SearchContext with the RequestParser and fetches results through the
 * SearchProxy. executeSearch then hands both to the ResultAssembler. Whether the run succeeds or
 * throws, recordSearchStats reads the thread's context from SearchContextHolder to update
 * per-resource counters and submit a search event. When the assembled cursor is an
 * AISearchSyncCursor, its window is sized from remote and rule config, optionally overridden by
 * the mix request, before the query is traced.
 */
package com.oplus.oss.server.search;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Pair;

import com.oplus.oss.bussiness.framework.search.PackageSearchRequestAlt;
import com.oplus.oss.common.GsonHelper;
import com.oplus.oss.common.ai.util.TraceUtil;
import com.oplus.oss.common.eventtrack.BuriedManager;
import com.oplus.oss.common.eventtrack.BuriedModel;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.SearchQueryPrefs;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.config.rus.RUSManager;
import com.oplus.oss.enginecore.exception.NormalException;
import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.SearchContextHolder;
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList;
import com.oplus.oss.enginecore.searchengine.explainvalue.AISearchSyncCursor;
import com.oplus.oss.enginecore.storageengine.prefs.ScopedPrefs;

import java.util.function.Supplier;

public class SdkSearchHandler {
    public final ResultAssembler assembler;
    /**
     * prepareSearch copies this into the context as its page size.
     */
    public final int versionCode;
    public final RequestParser parser;
    public final PackageSearchRequestAlt tracker;
    public final SearchProxy proxy;

    public SdkSearchHandler(int versionCode, RequestParser parser, SearchProxy proxy, ResultAssembler assembler, PackageSearchRequestAlt tracker) {
        this.versionCode = versionCode;
        this.parser = parser;
        this.proxy = proxy;
        this.assembler = assembler;
        this.tracker = tracker;
    }

    /**
     * Any Exception from the supplier, such as a NullPointerException from a missing level in a
     * config chain, is logged and replaced by the default; Errors are not caught.
     */
    public static <T> T getOrDefault(Supplier<T> supplier, T def) {
        try {
            return supplier.get();
        } catch (Exception e) {
            DmpLog.reportWithThrowable("DefaultSdkSearchHandler", "getConfig error", e);
            return def;
        }
    }

    public final void recordSearchStats(boolean success, long startTime) {
        // The context comes from the holder, not from the caller, so this also runs when
        // executeSearch failed before it had a context; with no context only the clearing at the
        // end runs.
        SearchContext current = SearchContextHolder.getContext();
        if (current != null) {
            // Without a standard request the method returns at once, skipping both the stats and
            // the clearing below.
            if (current.getStandardRequest() == null) {
                return;
            }
            SearchQueryPrefs.setLastSearchQueryTime(current.getStandardRequest().getIndex(), System.currentTimeMillis());
            current.buildSummary(false);
            String index = current.getSyntaxRequest() == null ? current.getStandardRequest().getIndex() : current.getSyntaxRequest().getIndex();
            int resId = ConfigManager.getInstance().getResourceId(index);
            // A resource id of -1 skips the counters; otherwise the chosen counter grows by one,
            // so a stored searchSuccess of 4 becomes 5.
            if (-1 != resId) {
                String key = success ? "searchSuccess" : "searchFailed";
                ScopedPrefs prefs = new ScopedPrefs(resId);
                prefs.putValue(key, prefs.getInt(key, 0L) + 1);
            }
            String searchKeyword = current.getSyntaxRequest() == null ? "" : current.getSyntaxRequest().getKeyword();
            String costJson = current.getStageCosts() == null ? "" : GsonHelper.toJson(current.getStageCosts());
            // The event carries the keyword (empty without a syntax request), the version, the
            // stage costs as JSON (empty when absent), the outcome, the milliseconds since
            // startTime and the index.
            BuriedModel model = BuriedModel.createSearchRecord(searchKeyword, current.getVersion(), costJson, success, System.currentTimeMillis() - startTime, index);
            BuriedManager.getInstance().submit(model);
        }
        SearchContextHolder.clearContext();
    }

    public Cursor executeSearch(Bundle args) throws Exception {
        Cursor result = null;
        long startTime = System.currentTimeMillis();
        SearchContext searchContext = null;
        // The inner catch reports any Exception as an unknown-exception event with code 13014 and
        // rethrows it. The outer catch then records failed stats for that Exception and for Errors
        // alike before rethrowing, so each failure is counted once.
        try {
            try {
                Pair<CombinedResultList, SearchContext> prepare = prepareSearch(args);
                searchContext = prepare.second;
                CombinedResultList combinedResultList = prepare.first;
                result = this.assembler.assemble(searchContext, combinedResultList);
            } catch (Exception e) {
                BuriedManager.getInstance().submit(BuriedModel.createUnknownExceptionEvent(new NormalException(e, 13014), e.getMessage()));
                throw e;
            }
        } catch (Throwable e) {
            recordSearchStats(false, startTime);
            throw e;
        }
        // Stats are recorded and the holder handled before the AI cursor is set up, so the code
        // below uses the local searchContext and the cursor's own context.
        recordSearchStats(true, startTime);
        if (result instanceof AISearchSyncCursor) {
            AISearchSyncCursor cursor = (AISearchSyncCursor) result;
            // Both limits fall back to 0 when any link in their config chain is missing or throws;
            // the passthrough count is looked up per index.
            int aiSearchFinalResultTOPK = getOrDefault(() -> {
                return RUSManager.getInstance().getRUSConfig().getAISearchConfig().getAiSearchSettings().getAiSearchFinalResultTOPK();
            }, 0);
            int passThroughCount = getOrDefault(() -> {
                return ConfigManager.getInstance().getRuleConfig().getPassthroughRule().getResourceChunkCnt().getOrDefault(cursor.getSearchContext().getSyntaxRequest().getIndex(), 0);
            }, 0);
            if (searchContext != null && "ai".equals(searchContext.getSearchType())) {
                MixSearchRequest mixRequest = searchContext.getMixRequest();
                if (mixRequest != null && mixRequest.getSearchType() != null && "ai".equals(mixRequest.getSearchType())) {
                    // A mix request of type "ai" overrides the config only with a set topK other
                    // than 100 or a nonzero passthrough count. A topK of exactly 100, an unset topK
                    // (-1) or a passthrough of 0 keeps the config values.
                    if (mixRequest.getTopK() != 100 && mixRequest.getTopK() != -1) {
                        aiSearchFinalResultTOPK = mixRequest.getTopK();
                    }
                    if (mixRequest.getPassthroughCount() != 0) {
                        passThroughCount = mixRequest.getPassthroughCount();
                    }
                }
            }
            // The window is topK plus passthrough: config topK 50, config passthrough 5 and a mix
            // request with topK 20 and passthrough 0 give initCursor(25, 5).
            cursor.initCursor(aiSearchFinalResultTOPK + passThroughCount, passThroughCount);
            String keyWord = searchContext != null && searchContext.getMixRequest() != null ? searchContext.getMixRequest().query : "";
            String vectorKeyWord = searchContext != null && searchContext.getMixRequest() != null ? searchContext.getMixRequest().getVectorQuery() : "";
            TraceUtil.traceSearchQuery(keyWord, vectorKeyWord, cursor, false);
        }
        return result;
    }

    /**
     * The context's version becomes the result list's total count, or 0 when the proxy returned
     * null, and its page size becomes this handler's version code. A JSONException from the parser
     * or an exception from the proxy propagates unchanged.
     */
    public Pair<CombinedResultList, SearchContext> prepareSearch(Bundle args) throws Exception {
        if (this.tracker != null) {
            this.tracker.prepare();
        }
        SearchContext searchContext = this.parser.parse(args);
        CombinedResultList resultList = this.proxy.search(searchContext);
        searchContext.setVersion(resultList == null ? 0 : resultList.getTotalCount());
        searchContext.setPageSize(this.versionCode);
        return new Pair<>(resultList, searchContext);
    }

    /**
     * Mutable builder whose setters return it; the tracker is optional, and the version code is 0
     * unless set.
     */
    public static class SdkSearchHandlerBuilder {
        public int versionCode;
        public RequestParser parser;
        public PackageSearchRequestAlt tracker;
        public ResultAssembler assembler;
        public SearchProxy proxy;

        public SdkSearchHandler build() {
            // Requires parser, proxy and assembler, while buildWithoutProcessor below drops only
            // the assembler requirement.
            if (this.parser == null || this.proxy == null || this.assembler == null) {
                throw new IllegalStateException("Parser, engine, and processor are required.");
            } else
                return new SdkSearchHandler(this.versionCode, this.parser, this.proxy, this.assembler, this.tracker);
        }

        /**
         * Checks only parser and proxy; the assembler and tracker are passed through as they are,
         * null included.
         */
        public SdkSearchHandler buildWithoutProcessor() {
            if (this.parser == null || this.proxy == null) {
                throw new IllegalStateException("Parser, engine, are required.");
            } else
                return new SdkSearchHandler(this.versionCode, this.parser, this.proxy, this.assembler, this.tracker);
        }

        public SdkSearchHandlerBuilder withVersionCode(int versionCode) {
            this.versionCode = versionCode;
            return this;
        }

        public SdkSearchHandlerBuilder withProxy(SearchProxy proxy) {
            this.proxy = proxy;
            return this;
        }

        public SdkSearchHandlerBuilder withParser(RequestParser parser) {
            this.parser = parser;
            return this;
        }

        public SdkSearchHandlerBuilder withTracker(PackageSearchRequestAlt tracker) {
            this.tracker = tracker;
            return this;
        }

        public SdkSearchHandlerBuilder withAssembler(ResultAssembler assembler) {
            this.assembler = assembler;
            return this;
        }
    }
}

/*
 * Holds one search request read from JSON by Gson and turns its declarative sort, filter,
 * highlight and statistics entries into engine objects. The entry point is parse(context). It
 * first applies a settings latency taken from the search strategy extras. It then validates the
 * request, which also resolves the index config into the context. Finally it builds sorters,
 * filters, highlighters and statistics in that order. Scorer-type sorters are bound to the recall
 * strategies already registered, and sorters and filters that are data loaders are collected for
 * later loading. The search strategy is kept as raw JSON and as a parsed object that is built
 * lazily.
 */
package com.oplus.oss.enginecore.searchengine.syntax;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.oplus.oss.common.ReflectionHelper;
import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.config.IndexConfig;
import com.oplus.oss.config.OSSConfig;
import com.oplus.oss.config.index.StoreFieldConfig;
import com.oplus.oss.dynamicpermission.utils.PermissionUtil;
import com.oplus.oss.enginecore.exception.IllegalRequestArgumentException;
import com.oplus.oss.enginecore.exception.InternalSearchException;
import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.dataloader.BriefDataSource;
import com.oplus.oss.enginecore.searchengine.dataloader.PayloadLoader;
import com.oplus.oss.enginecore.searchengine.explainvalue.IHighlighter;
import com.oplus.oss.enginecore.searchengine.explainvalue.PageCache;
import com.oplus.oss.enginecore.searchengine.filter.FileTypeAndSuffixFilter;
import com.oplus.oss.enginecore.searchengine.filter.HitTermPercentFilter;
import com.oplus.oss.enginecore.searchengine.filter.IFilter;
import com.oplus.oss.enginecore.searchengine.recallstrategy.BaseRecallStrategy;
import com.oplus.oss.enginecore.searchengine.recallstrategy.DefaultRecallStrategy;
import com.oplus.oss.enginecore.searchengine.scorer.ContextScorer;
import com.oplus.oss.enginecore.searchengine.scorer.DefaultFinalScorer;
import com.oplus.oss.enginecore.searchengine.scorer.Scorer;
import com.oplus.oss.enginecore.searchengine.scorer.TfIdfScorer;
import com.oplus.oss.enginecore.searchengine.sorter.BaseGroupSorter;
import com.oplus.oss.enginecore.searchengine.sorter.ISorter;
import com.oplus.oss.enginecore.searchengine.statistics.IStatistics;
import com.oplus.oss.enginecore.searchengine.utils.SearchPluginFactory;
import com.search.queryparser.base.PreProcessedQuery;
import com.search.queryparser.base.SyntaxRequest.Extras;
import com.search.queryparser.base.SyntaxRequest.FileType;
import com.search.queryparser.base.SyntaxRequest.SearchStrategy;
import com.search.queryparser.strategy.StrategyManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class SyntaxRequest {
    /**
     * Key looked up in the raw strategy JSON by getCustomStrategyID before it falls back to the
     * parsed strategy extras.
     */
    public static final String CUSTOM_STRATEGY_KEY = "customStrategyID";

    public static final String EXPERIMENT_ID_KEY = "experimentID";

    /**
     * Returned by getExperimentID when the key is absent or its value cannot be read as an int.
     */
    public static final int INVALID_EXPERIMENT_ID = 0;

    public static final int MAX_EXPRESSION_LENGTH = 400;

    public static final int MAX_TERM_LIST_SIZE = 50;

    public static final String REQUEST_KEY = "request";

    /**
     * Wrapper key used by getSimpleSyntaxRequestJsonObject so that StrategyManager receives the
     * strategy nested the way it parses a full request.
     */
    public static final String SEARCH_STRATEGY = "searchStrategy";

    public static final String DEFAULT_EXPRESSION = "$0";

    /**
     * Sentinel meaning no custom strategy. The parse methods load plug-in sorters, filters and
     * highlighters from SearchPluginFactory only when the ID differs from this value.
     */
    public static final String INVALID_CUSTOM_STRATEGY_ID = "-1";

    public static final String SUPPORT_MATCH_TYPE = "precise";

    private static final String TAG = "SyntaxRequest";

    /**
     * Read once when the class loads. invalid() forces settings requests to this page size and to
     * page 1, whatever the JSON asked for.
     */
    private static final int SETTING_PAGE_SIZE = PageCache.getMaxCacheSize();

    @SerializedName("chunkNum")
    private int mChunkNum;

    @SerializedName("filterBy")
    private List<FilterConfig> mFilterConfig;

    @SerializedName("groupBy")
    private String mGroupBy;

    @SerializedName("highlight")
    private List<HighlightConfig> mHighlightConfig;

    @SerializedName("index")
    private String mIndex;

    @SerializedName("keyword")
    private String mKeyword;

    @SerializedName("latency")
    private int mLatency;

    /**
     * Gson fills this through the custom adapter. It is the source of the custom strategy ID, the
     * experiment ID and the lazily parsed strategy object.
     */
    @JsonAdapter(SyntaxAnalyzer.SearchStrategyDeserializer.class)
    @SerializedName("searchStrategy")
    private JSONObject mSearchStrategy;

    /**
     * Parsed form of the strategy, cached by getSearchStrategyObj. It stays null until that first
     * call or until setSearchStrategy(SearchStrategy) sets it.
     */
    private SearchStrategy mSearchStrategyObj;

    @SerializedName("pageNum")
    private int mPageNum;

    @SerializedName("pageSize")
    private int mPageSize;

    @SerializedName("rewriteKeyword")
    private String mRewriteKeyword;

    @SerializedName("sortBy")
    private List<SortConfig> mSortConfig;

    @SerializedName("statistics")
    private List<StatisticConfig> mStatistics;

    /**
     * Boxed so a request that omits the key keeps FALSE; getNeedDetail unboxes it.
     */
    @SerializedName("needDetail")
    private Boolean mNeedDetail = Boolean.FALSE;

    @SerializedName("useSnapshot")
    private boolean mUseSnapshot;

    @SerializedName("taskID")
    private String mTaskID;

    /**
     * Gson skips it as transient. parseSorters sets a DefaultFinalScorer here only when a
     * BasicScoreSorter entry appears and no scorer was set beforehand.
     */
    private transient ContextScorer mScorer;

    /**
     * Must be filled before parse(), because initPostingRecallStrategyScore walks this list to
     * attach scorers.
     */
    private List<BaseRecallStrategy> mRecallStrategies = new ArrayList<>();

    private List<IFilter> mFilters;

    private List<IHighlighter> mHighlighters;

    /**
     * Filled by addLoader from filters and sorters during parse(). It stays null if addLoader is
     * never called.
     */
    private List<BriefDataSource> mBriefLoaders;

    /**
     * Only one is kept; a later payload loader passed to addLoader replaces an earlier one.
     */
    private PayloadLoader mPayloadLoader;

    private List<IStatistics> mStatisticsList;

    /**
     * The order of entries is kept; addBuiltInSorter inserts at an explicit position.
     */
    private List<ISorter> mSorters = new ArrayList<>();

    /**
     * Resolved from mIndex by obtainIndexConfig during validation.
     */
    private int mIndexID;

    /**
     * Set when any scorer-type sorter is bound to recall strategies, or from outside through
     * existHasInvertedRecallScorer.
     */
    private boolean mHasInvertedRecallScorer = false;

    private boolean isVectorRecall = false;

    private PreProcessedQuery mPreProcessedQuery;

    /**
     * Only replaces the raw JSON. An already cached mSearchStrategyObj is kept, so
     * getSearchStrategyObj goes on returning the earlier parsed object.
     */
    public void setSearchStrategy(JSONObject searchStrategy) {
        this.mSearchStrategy = searchStrategy;
    }

    public void setSearchStrategy(SearchStrategy searchStrategy) {
        // When a parsed strategy is replaced, the old object's execute result is handed to the new
        // object's executeExtra, so entries already recorded carry over.
        if (this.mSearchStrategyObj != null) {
            searchStrategy.getExecuteResultExtra().executeExtra(this.mSearchStrategyObj.getExecuteResultExtra().getExecuteResult());
        }

        this.mSearchStrategyObj = searchStrategy;
    }

    /**
     * Sorts engine objects by loader type. The PayloadLoader test runs first, so an object
     * matching it is stored as the payload loader and never enters the brief list.
     */
    private void addLoader(Object object) {
        if (mBriefLoaders == null) {
            mBriefLoaders = new ArrayList<>();
        }

        if (object instanceof PayloadLoader) {
            mPayloadLoader = (PayloadLoader) object;
        } else if (object instanceof BriefDataSource) {
            BriefDataSource briefLoader = (BriefDataSource) object;
            mBriefLoaders.add(briefLoader);
            // Each brief loader computes its position as soon as it is registered.
            briefLoader.calculatePosition();
        } else {
            // Plain sorters and filters that are not loaders reach this branch and are only
            // logged.
            Log.i(TAG, String.format("do not process, object[%s] is not a loader", object.toString()));
        }
    }

    /**
     * Applies only to the "file" index. Every missing link (no parsed strategy, no extras, null or
     * empty list) yields null, so the caller needs only a null or empty check.
     */
    private List<FileType> getFileTypes() {
        if (!TextUtils.equals(this.mIndex, "file")) {
            DmpLog.debug(TAG, "in getFileTypes , no file resource");
            return null;
        }

        SearchStrategy searchStrategyObj = getSearchStrategyObj();
        if (searchStrategyObj == null) {
            DmpLog.debug(TAG, "in getFileTypes , searchStrategyObj = null");
            return null;
        }

        Extras extra = searchStrategyObj.getExtra();
        if (extra == null) {
            DmpLog.debug(TAG, "in getFileTypes , extra = null");
            return null;
        }

        List<FileType> fileTypes = extra.getFileTypes();
        if (fileTypes == null || fileTypes.isEmpty()) {
            DmpLog.debug(TAG, "in getFileTypes , fileTypes = null or is empty");
            return null;
        }

        return fileTypes;
    }

    /**
     * Gives 0 when no filter should apply. A positive value has a side effect: "HitTermPercent" is
     * recorded on the strategy's execute result. parseFilters calls this once per parse.
     */
    private float getHitTermPercent() {
        if (!TextUtils.equals(this.mIndex, "file")) {
            DmpLog.debug(TAG, "in getHitTermPercent , no file resource");
            return 0;
        }

        SearchStrategy searchStrategyObj = getSearchStrategyObj();
        if (searchStrategyObj == null) {
            DmpLog.debug(TAG, "in getHitTermPercent , searchStrategyObj = null");
            return 0;
        }

        Extras extra = searchStrategyObj.getExtra();
        if (extra == null) {
            DmpLog.debug(TAG, "in getHitTermPercent , extra = null");
            return 0;
        }

        float hitTermPercent = extra.getHitTermPercent();
        if (hitTermPercent > 0) {
            DmpLog.debug(TAG, "in getHitTermPercent , isHitTermFilter = true , need filter by hitTermPercent, hitTermPercent = " + hitTermPercent);
            String hitTermPercentName = "HitTermPercent";
            searchStrategyObj.getExecuteResultExtra().executeExtra(hitTermPercentName);
        }

        return hitTermPercent;
    }

    public static String getTAG() {
        return TAG;
    }

    /**
     * Called by parse() before validation, for the settings index only. A positive extras latency
     * overwrites mLatency and records "latency" on the strategy's execute result. Zero or a
     * negative value leaves the JSON latency in place.
     */
    private void handleSettingLatency() {
        if (!TextUtils.equals(this.mIndex, "settings")) {
            DmpLog.debug(TAG, "in handleSettingLatency , is not settings resource");
            return;
        }

        SearchStrategy searchStrategyObj = getSearchStrategyObj();
        if (searchStrategyObj == null) {
            DmpLog.debug(TAG, "in handleSettingLatency , searchStrategyObj = null");
            return;
        }

        Extras extra = searchStrategyObj.getExtra();
        if (extra == null) {
            DmpLog.debug(TAG, "in handleSettingLatency , extra = null");
            return;
        }

        long latency = extra.getLatency();
        if (latency > 0) {
            DmpLog.debug(TAG, "in handleSettingLatency , latency = " + latency);
            mLatency = (int) latency;
            String latencyName = "latency";
            searchStrategyObj.getExecuteResultExtra().executeExtra(latencyName);
        }
    }

    /**
     * Rejects a null sorter or any sorter that is not a TfIdfScorer with error code 2.
     */
    private ISorter initPostingRecallStrategyScore(SearchContext context, ISorter sorter) {
        if (sorter == null) {
            DmpLog.error(TAG, "scorer is null");
            throw new IllegalRequestArgumentException("scorer is null", 2);
        }

        if (!(sorter instanceof TfIdfScorer)) {
            DmpLog.error(TAG, "scorer is not TfIdfScorer");
            throw new IllegalRequestArgumentException("scorer is not TfIdfScorer", 2);
        }

        // Each default recall strategy without a scorer gets its own scorer instance
        Scorer scorer = (Scorer) sorter;
        // The sorter passed in goes to the first DefaultRecallStrategy that lacks a scorer. Every
        // later one receives a new instance from newTfIdfScorer(). Strategies of other types
        // are skipped.
        for (BaseRecallStrategy strategy : mRecallStrategies) {
            if (strategy instanceof DefaultRecallStrategy) {
                DefaultRecallStrategy defaultRecallStrategy = (DefaultRecallStrategy) strategy;
                if (defaultRecallStrategy.getScoreSorter() == null) {
                    defaultRecallStrategy.setScorer(scorer);
                }

                TfIdfScorer tfIdfScorer = (TfIdfScorer) defaultRecallStrategy.getScoreSorter();
                // Total boost is set up once per scorer, from the terms of the strategy that owns
                // it.
                if (!tfIdfScorer.isInitTotalBoost()) {
                    tfIdfScorer.initTotalBoost(defaultRecallStrategy.getTerms());
                }

                scorer = ((TfIdfScorer) sorter).newTfIdfScorer();
            }
        }

        // The original sorter is returned and added to mSorters. For example, with two unscored
        // DefaultRecallStrategies, the first gets S, the second gets S.newTfIdfScorer(), and
        // mSorters receives S.
        return sorter;
    }

    /**
     * Returns true for a request that should be rejected. Checks run in a fixed order:
     * obtainIndexConfig comes first because the group, filter, statistic and highlight checks read
     * context.getIndexConfig(). An unsupported index or a missing config throws instead of
     * returning true.
     */
    private boolean invalid(SearchContext context) {
        obtainIndexConfig(context);

        if (!PermissionUtil.isFullPermissionGranted(ContextUtils.getContext(), mIndex)) {
            DmpLog.error(TAG, "permission for " + mIndex + " is not granted!");
            // Records the time of the permission denial before the request is rejected.
            PermissionUtil.recordNoPermissionTime(mIndex);
            return true;
        }

        // This override runs before the page check. A settings request sent with pageNum 0 and
        // pageSize 0 is therefore checked as page 1 with the cache size.
        if ("settings".equals(mIndex)) {
            this.mPageSize = SETTING_PAGE_SIZE;
            this.mPageNum = 1;
        }

        // For example, pageNum 0 or pageSize -5 on a non-settings index fails here.
        if (mPageNum < 1 || mPageSize < 1) {
            DmpLog.error(TAG, String.format("pageNum[%d] pageSize[%d] illegal", mPageNum, mPageSize));
            return true;
        }

        // Null and "" are both rejected; a keyword of only spaces passes.
        if (TextUtils.isEmpty(mKeyword)) {
            DmpLog.error(TAG, "keyword is null");
            return true;
        }

        if (invalidGroupBy(context)) {
            DmpLog.error(TAG, String.format("groupBy type[%s] not legal", mGroupBy));
            return true;
        }

        if (invalidSortBy()) {
            DmpLog.error(TAG, "exists sortBy type not legal");
            return true;
        }

        if (invalidFilterBy(context)) {
            DmpLog.error(TAG, "exists filterBy type not legal");
            return true;
        }

        if (invalidStatistics(context)) {
            DmpLog.error(TAG, "exists statistics type not legal");
            return true;
        }

        if (invalidHighLight(context)) {
            DmpLog.error(TAG, "exists highlight type not legal");
            return true;
        }

        return false;
    }

    /**
     * Stops at the first invalid entry and logs its method name; a null list passes.
     */
    private boolean invalidFilterBy(SearchContext context) {
        if (mFilterConfig != null) {
            for (FilterConfig filter : mFilterConfig) {
                if (filter.isInvalid(context)) {
                    DmpLog.error(TAG, String.format("filter type[%s] not legal", FilterConfig.getMethodName(filter)));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * With no groupBy, the request passes. Otherwise the name must match a brief field of the
     * index, or a store field whose field name type is 3.
     */
    private boolean invalidGroupBy(SearchContext context) {
        if (!hasGroupBy()) {
            return false;
        }
        if (context.getIndexConfig().getBriefFieldConfigs()
                .stream()
                .anyMatch(briefFieldConfig -> briefFieldConfig.getFieldName().equals(mGroupBy))) {
            return false;
        }
        for (StoreFieldConfig fieldConfig : context.getIndexConfig().getStoreFieldConfigs()) {
            if (fieldConfig.getFieldName().equals(mGroupBy)
                    && fieldConfig.getFieldNameType() == 3) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stops at the first invalid highlight entry; a null list passes.
     */
    private boolean invalidHighLight(SearchContext context) {
        if (mHighlightConfig != null) {
            for (HighlightConfig highlight : mHighlightConfig) {
                if (highlight.isInvalid(context)) {
                    DmpLog.error(TAG, String.format("highlight type[%s] not legal", HighlightConfig.getHighlighterName(highlight)));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Does not need the context; SortConfig.isInvalid checks against OSSConfig only.
     */
    private boolean invalidSortBy() {
        if (mSortConfig == null) {
            return false;
        }
        for (SortConfig sort : mSortConfig) {
            if (sort.isInvalid()) {
                DmpLog.error(TAG, String.format("sortBy type[%s] not legal", SortConfig.getSorterName(sort)));
                return true;
            }
        }
        return false;
    }

    /**
     * Stops at the first invalid statistic entry; a null list passes.
     */
    private boolean invalidStatistics(SearchContext context) {
        if (mStatistics != null) {
            for (StatisticConfig statistic : mStatistics) {
                if (statistic.isInvalid(context)) {
                    DmpLog.error(TAG, String.format("statistic type[%s] not legal", StatisticConfig.getStatisticName(statistic)));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Throws IllegalRequestArgumentException code 5 for an index OSSConfig does not support. The
     * request in the message is sanitized.
     */
    private void obtainIndexConfig(SearchContext context) {
        if (!OSSConfig.getInstance().isResourceSupported(mIndex)) {
            String format = String.format("index[%s] not support, can not process this request[%s]", mIndex, DmpLog.sanitize(context.getRequest()));
            DmpLog.error(TAG, format);
            throw new IllegalRequestArgumentException(format, 5);
        }

        mIndexID = OSSConfig.getInstance().getResourceId(mIndex);
        IndexConfig indexConfig = ConfigManager.getInstance().getIndexConfig(mIndexID);
        // The config lookup runs before the ID is checked; a non-positive ID or a null config
        // gives InternalSearchException code 35.
        if (mIndexID <= 0 || indexConfig == null) {
            String format = String.format("index[%s] indexID[%d] get config fail.", mIndex, mIndexID);
            DmpLog.error(TAG, format);
            throw new InternalSearchException(format, 35);
        }

        // Later validation and highlighter checks depend on this context assignment.
        context.setIndexConfig(indexConfig);
    }

    /**
     * Explicit filterBy entries take priority; plug-in filters are used only when filterBy is
     * absent and a custom ID exists. For example, with no filterBy, custom ID "7", hit percent 0.5
     * and file types present, the list is the plug-in filters, then HitTermPercentFilter("",
     * "0.5"), then FileTypeAndSuffixFilter.
     */
    private void parseFilters(String customStrategyID) {
        if (mFilters == null) {
            mFilters = new ArrayList<>();
        }

        if (mFilterConfig != null) {
            for (FilterConfig filter : mFilterConfig) {
                IFilter filterObj = filter.createFilter();
                // A null result from reflective creation aborts the whole parse with code 2.
                if (filterObj == null) {
                    String format = String.format("filter[%s] or fieldName[%s] has error", FilterConfig.getMethodName(filter), FilterConfig.getFieldName(filter));
                    throw new IllegalRequestArgumentException(format, 2);
                }

                mFilters.add(filterObj);
            }
        } else if (!INVALID_CUSTOM_STRATEGY_ID.equals(customStrategyID)) {
            mFilters.addAll(SearchPluginFactory.getInstance().getFilters(customStrategyID));
        }

        // Strategy-derived filters are appended whichever source supplied the others.
        float hitTermPercent = getHitTermPercent();
        if (hitTermPercent > 0) {
            mFilters.add(new HitTermPercentFilter("", String.valueOf(hitTermPercent)));
        }

        List<FileType> fileTypes = getFileTypes();
        if (fileTypes != null && !fileTypes.isEmpty()) {
            mFilters.add(new FileTypeAndSuffixFilter(fileTypes));
        }

        // Every filter, including the derived ones, is offered to addLoader so that loader filters
        // get registered.
        mFilters.forEach(filter -> addLoader(filter));
    }

    /**
     * Explicit highlight entries take priority over plug-in highlighters. Highlighters are not
     * offered to addLoader.
     */
    private void parseHighlighters(String customStrategyID) {
        if (mHighlighters == null) {
            mHighlighters = new ArrayList<>();
        }

        if (mHighlightConfig != null) {
            mHighlighters = new ArrayList<>();
            for (HighlightConfig highlight : mHighlightConfig) {
                IHighlighter highlighter = highlight.createHighlighter();
                if (highlighter == null) {
                    String format = "highlight type:" + HighlightConfig.getHighlighterName(highlight) + " not supported.";
                    throw new IllegalRequestArgumentException(format, 2);
                }
                mHighlighters.add(highlighter);
            }
        } else if (!INVALID_CUSTOM_STRATEGY_ID.equals(customStrategyID)) {
            mHighlighters.addAll(SearchPluginFactory.getInstance().getHighlighters(customStrategyID));
        }
    }

    /**
     * Builds mSorters from sortBy, or from plug-ins when sortBy is absent and a custom ID exists.
     * Scorer sorters are bound to the recall strategies, which must already be registered.
     */
    private void parseSorters(String customStrategyID, SearchContext context) {
        if (mSorters == null) {
            mSorters = new ArrayList<>();
        }

        if (mSortConfig != null) {
            for (SortConfig sort : mSortConfig) {
                // "BasicScoreSorter" is not created by reflection. A fresh TfIdfScorer is built,
                // and its field and type are still required by isInvalid but are ignored here.
                if ("BasicScoreSorter".equals(sort.getSorter())) {
                    mSorters.add(initPostingRecallStrategyScore(context, new TfIdfScorer()));
                    this.mHasInvertedRecallScorer = true;
                    if (mScorer == null) {
                        mScorer = new DefaultFinalScorer();
                    }
                } else {
                    ISorter sorter = sort.createSorter();
                    // Reflectively created Scorers must also be TfIdfScorers, or
                    // initPostingRecallStrategyScore throws.
                    if (sorter instanceof Scorer) {
                        mSorters.add(initPostingRecallStrategyScore(context, sorter));
                        this.mHasInvertedRecallScorer = true;
                    } else {
                        // The null check comes after the Scorer test because null never matches
                        // instanceof.
                        if (sorter == null) {
                            String format = String.format("sorter[%s] or fieldName[%s] has error", SortConfig.getSorterName(sort), SortConfig.getFieldName(sort));
                            throw new IllegalRequestArgumentException(format, 2);
                        }
                        mSorters.add(sorter);
                    }
                }
            }
        } else if (!INVALID_CUSTOM_STRATEGY_ID.equals(customStrategyID)) {
            for (ISorter sorter : SearchPluginFactory.getInstance().getSorters(customStrategyID)) {
                if (sorter instanceof Scorer) {
                    mSorters.add(initPostingRecallStrategyScore(context, sorter));
                    this.mHasInvertedRecallScorer = true;
                } else {
                    mSorters.add(sorter);
                }
            }
        }

        // Loaders are collected from the top-level sorters and also from every sub-sorter of a
        // group sorter.
        for (ISorter sorter : mSorters) {
            addLoader(sorter);
            if (sorter instanceof BaseGroupSorter) {
                for (ISorter inner : ((BaseGroupSorter) sorter).getTotalSubSorters()) {
                    addLoader(inner);
                }
            }
        }
    }

    /**
     * Position may equal the current size, which appends. With two sorters, positions 0 to 2 are
     * accepted and 3 throws code 21.
     */
    public void addBuiltInSorter(ISorter sorter, int index) {
        if (index < 0 || index > mSorters.size()) {
            String format = String.format("add built in sorter, position[%d] sorters's size[%s] not legal", index, mSorters.size());
            DmpLog.error(TAG, format);
            throw new InternalSearchException(format, 21);
        }

        if (sorter == null) {
            DmpLog.error(TAG, "add sorter is null, this should not happen.");
            throw new InternalSearchException("add sorter is null, this should not happen.", 21);
        }

        mSorters.add(index, sorter);
    }

    /**
     * Creates the list on demand, since setRecallStrategies may have set it to null.
     */
    public void addRecallStrategy(BaseRecallStrategy strategy) {
        if (mRecallStrategies == null) {
            mRecallStrategies = new ArrayList<>();
        }

        mRecallStrategies.add(strategy);
    }

    /**
     * Lets callers outside parse() mark that an inverted recall scorer exists.
     */
    public void existHasInvertedRecallScorer() {
        this.mHasInvertedRecallScorer = true;
    }

    public List<BriefDataSource> getBriefLoaders() {
        return mBriefLoaders;
    }

    public int getChunkNum() {
        return mChunkNum;
    }

    /**
     * The raw JSON key is checked first, then the parsed extras. For example,
     * {"customStrategyID":"  "} trims to empty, so the extras are used: an extras ID of 12 gives
     * "12", and 0 gives "-1".
     */
    public String getCustomStrategyID() {
        String customStrategyID;
        try {
            if (mSearchStrategy.has(CUSTOM_STRATEGY_KEY)) {
                customStrategyID = mSearchStrategy.getString(CUSTOM_STRATEGY_KEY);
            } else {
                customStrategyID = INVALID_CUSTOM_STRATEGY_ID;
            }
        } catch (JSONException e) {
            customStrategyID = INVALID_CUSTOM_STRATEGY_ID;
            DmpLog.debug(TAG, "search strategy is NOT a custom strategy");
        }

        if (!TextUtils.equals(INVALID_CUSTOM_STRATEGY_ID, customStrategyID) && customStrategyID != null && !TextUtils.isEmpty(customStrategyID.trim())) {
            DmpLog.debug(TAG, "in getCustomStrategyID , SearchStrategy exist customStrategyID");
            return customStrategyID;
        }

        SearchStrategy searchStrategyObj = getSearchStrategyObj();
        if (searchStrategyObj == null) {
            DmpLog.debug(TAG, "in getCustomStrategyID , searchStrategyObj = null");
            return INVALID_CUSTOM_STRATEGY_ID;
        }

        Extras extra = searchStrategyObj.getExtra();
        if (extra == null) {
            DmpLog.debug(TAG, "in getCustomStrategyID , extra = null");
            return INVALID_CUSTOM_STRATEGY_ID;
        }

        int customID = extra.getCustomStrategyID();
        if (customID <= 0) {
            DmpLog.debug(TAG, "in getCustomStrategyID , do not exist customStrategyID");
            return INVALID_CUSTOM_STRATEGY_ID;
        }

        return String.valueOf(customID);
    }

    /**
     * getInt throws JSONException for a value it cannot convert; that case and an absent key both
     * return 0.
     */
    public int getExperimentID() {
        try {
            if (mSearchStrategy.has(EXPERIMENT_ID_KEY)) {
                return mSearchStrategy.getInt(EXPERIMENT_ID_KEY);
            }
        } catch (JSONException e) {
            DmpLog.debug(TAG, "search strategy is NOT a custom strategy");
        }
        return INVALID_EXPERIMENT_ID;
    }

    public List<FilterConfig> getFilterBy() {
        return mFilterConfig;
    }

    public List<IFilter> getFilters() {
        return mFilters;
    }

    public String getGroupBy() {
        return mGroupBy;
    }

    public List<HighlightConfig> getHighlight() {
        return mHighlightConfig;
    }

    public List<IHighlighter> getHighlighters() {
        return mHighlighters;
    }

    public String getIndex() {
        return mIndex;
    }

    public int getIndexID() {
        return mIndexID;
    }

    public String getKeyword() {
        return mKeyword;
    }

    public int getLatency() {
        return mLatency;
    }

    public boolean getNeedDetail() {
        return mNeedDetail;
    }

    public int getPageNum() {
        return mPageNum;
    }

    public int getPageSize() {
        return mPageSize;
    }

    public PayloadLoader getPayloadLoader() {
        return mPayloadLoader;
    }

    public ContextScorer getRecallScorer() {
        return mScorer;
    }

    public List<BaseRecallStrategy> getRecallStrategies() {
        return mRecallStrategies;
    }

    public String getRewriteKeyword() {
        return mRewriteKeyword;
    }

    public JSONObject getSearchStrategy() {
        return mSearchStrategy;
    }

    /**
     * Wraps the raw JSON under "searchStrategy" and parses it with StrategyManager. A result is
     * cached only when it is non-null, so a failed parse is tried again on the next call.
     */
    public SearchStrategy getSearchStrategyObj() {
        if (mSearchStrategyObj == null) {
            com.search.queryparser.base.SyntaxRequest syntaxRequest = new StrategyManager().parseJsonRequest(getSimpleSyntaxRequestJsonObject(mSearchStrategy));
            if (syntaxRequest == null) {
                return null;
            }

            mSearchStrategyObj = syntaxRequest.getSearchStrategy();
            if (mSearchStrategyObj == null) {
                DmpLog.debug(TAG, "mSearchStrategyObj is null mSearchStrategy = " + mSearchStrategy);
            }
        }
        return mSearchStrategyObj;
    }

    /**
     * If put throws, the error is logged and an empty object is returned.
     */
    public JSONObject getSimpleSyntaxRequestJsonObject(JSONObject searchStrategy) {
        JSONObject object = new JSONObject();
        try {
            object.put(SEARCH_STRATEGY, searchStrategy);
        } catch (JSONException e) {
            DmpLog.error(TAG, e.getMessage());
        }
        return object;
    }

    public List<SortConfig> getSortBy() {
        return mSortConfig;
    }

    public List<ISorter> getSorters() {
        return mSorters;
    }

    public List<StatisticConfig> getStatistics() {
        return mStatistics;
    }

    public List<IStatistics> getStatisticsList() {
        return mStatisticsList;
    }

    public String getTaskID() {
        return mTaskID;
    }

    public boolean getUseSnapshot() {
        return mUseSnapshot;
    }

    public boolean hasGroupBy() {
        return !TextUtils.isEmpty(mGroupBy);
    }

    /**
     * True only after parse() has produced at least one highlighter.
     */
    public boolean hasHighlight() {
        return mHighlighters != null && !mHighlighters.isEmpty();
    }

    public boolean hasInvertedRecallScorer() {
        return this.mHasInvertedRecallScorer;
    }

    /**
     * Needs both the flag and a non-empty task ID. Logs on each call; getUseSnapshot returns the
     * raw flag instead.
     */
    public boolean isUseSnapshot() {
        DmpLog.info(TAG, "useSnapShot = [" + mUseSnapshot + "],TaskId = [" + mTaskID + "]");
        return mUseSnapshot && !TextUtils.isEmpty(mTaskID);
    }

    public boolean isVectorRecall() {
        return isVectorRecall;
    }

    /**
     * The file index always qualifies. Any other index must be supported by OSSConfig and not
     * marked internal.
     */
    public boolean needRecallType() {
        return "file".equals(mIndex)
                || (OSSConfig.getInstance().isResourceSupported(mIndex)
                && !ConfigManager.getInstance().isInternalResource(mIndex));
    }

    /**
     * Returns false only when validation fails. Unsupported indexes, missing configs and entries
     * that cannot be built throw instead. Sorters are built before filters, filters before
     * highlighters, and statistics last.
     */
    public boolean parse(SearchContext context) {
        handleSettingLatency();
        if (invalid(context)) {
            DmpLog.error(TAG, "search context parse illegal, process fail");
            return false;
        }

        DmpLog.debug(TAG, "search context parse legal, process ok");
        String customStrategyID = getCustomStrategyID();
        parseSorters(customStrategyID, context);
        parseFilters(customStrategyID);
        parseHighlighters(customStrategyID);
        // mStatisticsList stays null when the request has no statistics entries.
        if (mStatistics != null) {
            mStatisticsList = new ArrayList<>();
            for (StatisticConfig statistic : mStatistics) {
                IStatistics statisticObj = statistic.createStatistics();
                if (statisticObj == null) {
                    String format = "statistic type:" + StatisticConfig.getStatisticName(statistic) + " not supported.";
                    throw new IllegalRequestArgumentException(format, 2);
                }
                mStatisticsList.add(statisticObj);
            }
        }
        return true;
    }

    public void setChunkNum(int chunkNum) {
        mChunkNum = chunkNum;
    }


    public void setFilterBy(List<FilterConfig> filterBy) {
        mFilterConfig = filterBy;
    }


    public void setFilterConfig(List<FilterConfig> filterConfig) {
        mFilterConfig = filterConfig;
    }

    public void setGroupBy(String groupBy) {
        mGroupBy = groupBy;
    }

    public void setHighlight(List<HighlightConfig> highlight) {
        mHighlightConfig = highlight;
    }

    public void setIndex(String index) {
        mIndex = index;
    }

    public void setIndexID(int indexID) {
        this.mIndexID = indexID;
    }

    public void setKeyword(String keyword) {
        this.mKeyword = keyword;
    }

    public void setLatency(int latency) {
        this.mLatency = latency;
    }

    public void setNeedDetail(boolean needDetail) {
        this.mNeedDetail = needDetail;
    }

    public void setPageNum(int pageNum) {
        this.mPageNum = pageNum;
    }

    public void setPageSize(int pageSize) {
        this.mPageSize = pageSize;
    }

    public void setRecallScorer(ContextScorer scorer) {
        mScorer = scorer;
    }

    public void setRecallStrategies(List<BaseRecallStrategy> recallStrategies) {
        this.mRecallStrategies = recallStrategies;
    }

    public void setSortBy(List<SortConfig> sortBy) {
        this.mSortConfig = sortBy;
    }

    public void setStatistics(List<StatisticConfig> statistics) {
        this.mStatistics = statistics;
    }

    public void setTaskID(String taskID) {
        mTaskID = taskID;
    }

    public void setUseSnapshot(boolean useSnapshot) {
        mUseSnapshot = useSnapshot;
    }

    public void setVectorRecall(boolean vectorRecall) {
        isVectorRecall = vectorRecall;
    }

    /**
     * The keyword is sanitized so raw query text does not reach the logs.
     */
    @Override
    public String toString() {
        return String.format("index=[%s], keyword=[%s], pageSize=[%s], pageNum=[%s], \n searchStrategy=[%s]",
                mIndex, DmpLog.sanitize(mKeyword), mPageSize, mPageNum, mSearchStrategy);
    }

    /**
     * One filterBy entry: the method names a filter class, and the field and value are passed to
     * its constructor.
     */
    public static class FilterConfig {
        @SerializedName("field")
        private String fieldName;

        @SerializedName("method")
        private String method;

        @SerializedName("value")
        private String value;

        public static String getFieldName(FilterConfig config) {
            return config.fieldName;
        }

        public static String getMethodName(FilterConfig config) {
            return config.method;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public void setMethod(String method) {
            this.method = method;
        }

        public void setValue(String value) {
            this.value = value;
        }

        /**
         * Only requires all three strings to be non-empty; a method naming no class is caught
         * later, when createFilter returns null.
         */
        public boolean isInvalid(SearchContext context) {
            return TextUtils.isEmpty(method) || TextUtils.isEmpty(fieldName) || TextUtils.isEmpty(value);
        }

        // Instantiates the filter class named by method from the filter package
        public IFilter createFilter() {
            // For example, method "HitTermPercentFilter" resolves to the HitTermPercentFilter
            // class in the filter package, constructed with (field, value).
            String[] objs = new String[]{this.fieldName, this.value};
            Class[] cls = new Class[]{String.class, String.class};
            String className = IFilter.class.getPackage().getName() + "." + method;
            return (IFilter) ReflectionHelper.newInstance(className, cls, objs);
        }
    }

    public static class HighlightConfig {
        @SerializedName("extras")
        private String extras;

        @SerializedName("field")
        private String fieldName;

        @SerializedName("highlighter")
        private String highlighter;

        public static String getHighlighterName(HighlightConfig highlighter) {
            return highlighter.highlighter;
        }

        public void setExtras(String highlighterExtra) {
            this.extras = highlighterExtra;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public void setHighlighter(String highlighter) {
            this.highlighter = highlighter;
        }

        /**
         * The field must be a store field of the current index config, so obtainIndexConfig must
         * have run first.
         */
        public boolean isInvalid(SearchContext context) {
            if (TextUtils.isEmpty(highlighter) || TextUtils.isEmpty(fieldName)) {
                return true;
            }
            return !context.getIndexConfig().getStoreFieldConfigs()
                    .stream()
                    .anyMatch(conf -> conf.getFieldName().equals(fieldName));
        }

        // Instantiates the highlighter class by name from the highlighter package
        public IHighlighter createHighlighter() {
            // Extras are not validated and may be null when passed to the constructor.
            String[] objs = new String[]{this.fieldName, this.extras};
            Class[] cls = new Class[]{String.class, String.class};
            String className = IHighlighter.class.getPackage().getName() + "." + highlighter;
            return (IHighlighter) ReflectionHelper.newInstance(className, cls, objs);
        }
    }

    /**
     * One sortBy entry: the sorter names a class, and the field and type become its constructor
     * arguments.
     */
    public static class SortConfig {
        @SerializedName("field")
        private String fieldName;

        @SerializedName("type")
        private String type;

        @SerializedName("sorter")
        private String sorter;

        public static String getFieldName(SortConfig config) {
            return config.fieldName;
        }

        public static String getSorterName(SortConfig config) {
            return config.sorter;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public void setSorter(String sorter) {
            this.sorter = sorter;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getSorter() {
            return sorter;
        }

        public boolean isInvalid() {
            if (TextUtils.isEmpty(sorter) || TextUtils.isEmpty(fieldName) || TextUtils.isEmpty(type)) {
                return true;
            }

            // Even with all three strings present, the type must be one OSSConfig supports.
            return !OSSConfig.getInstance().isSortTypeSupported(type);
        }

        // Instantiates the sorter class by name from the sorter package
        public ISorter createSorter() {
            // Constructor arguments are (fieldName, type), both Strings.
            String[] objs = new String[]{this.fieldName, this.type};
            Class[] cls = new Class[]{String.class, String.class};
            String className = ISorter.class.getPackage().getName() + "." + sorter;
            return (ISorter) ReflectionHelper.newInstance(className, cls, objs);
        }
    }


    public static class StatisticConfig {
        @SerializedName("field")
        private String fieldName;

        @SerializedName("stat")
        private String statistic;

        /**
         * Has no SerializedName, so Gson maps it from the JSON key "enabled" and it defaults to
         * true when that key is absent.
         */
        public boolean enabled = true;

        public static String getStatisticName(StatisticConfig config) {
            return config.statistic;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public void setStatistic(String statistic) {
            this.statistic = statistic;
        }

        public boolean isInvalid(SearchContext context) {
            if (TextUtils.isEmpty(statistic) || TextUtils.isEmpty(fieldName)) {
                return true;
            }

            // The stat name must be a method OSSConfig supports.
            return !OSSConfig.getInstance().isStatisticMethodSupported(statistic);
        }

        // Instantiates the statistics class by name from the statistics package
        public IStatistics createStatistics() {
            // The second constructor parameter is the primitive boolean, matched by boolean.class;
            // enabled is boxed into the Object array.
            Object[] objs = new Object[]{this.fieldName, this.enabled};
            Class[] cls = new Class[]{String.class, boolean.class};
            String className = IStatistics.class.getPackage().getName() + "." + statistic;
            return (IStatistics) ReflectionHelper.newInstance(className, cls, objs);
        }
    }
}

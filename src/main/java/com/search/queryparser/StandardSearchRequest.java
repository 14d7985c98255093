/*
 * Holds the parameters of one search request in a mutable object whose setters each return the
 * same instance, so a request is built by chaining calls. The nested Filter, RecallStrategyBean,
 * RecallStrategyCombinerBean, Sorter and Statistician classes fill its list fields, and the enums
 * fill its plugin, strategy and combiner fields. Lists passed to setters are stored as given and
 * getters hand back those same references, so the request and its callers share them. toString
 * renders the whole object through GsonUtils.toJson.
 */
package com.search.queryparser;

import androidx.annotation.Keep;

import com.google.gson.annotations.c;
import com.search.queryparser.utils.GsonUtils;

import java.util.ArrayList;
import java.util.List;

@Keep
public class StandardSearchRequest {

    @c("index")
    private String mIndex;

    /**
     * Starts as DEFAULT_SEARCH_PLUGIN, so a request that never calls setSearchPlugin still carries
     * a plugin; setSearchPlugin(null) clears it.
     */
    @c("searchPlugin")
    private SearchPlugin mSearchPlugin = SearchPlugin.DEFAULT_SEARCH_PLUGIN;

    @c("taskID")
    private String mTaskID;

    @c("originQuery")
    private String mOriginQuery;

    @c("groupBy")
    private String mGroupBy;

    /**
     * Filters, statistics, sorters and column names stay null until their setters run, so readers
     * of these getters must handle null.
     */
    @c("filters")
    private List<Filter> mFilters;

    @c("statistics")
    private List<Statistician> mStatisticians;

    /**
     * Defaults to false.
     */
    @c("useSnapShot")
    private boolean mUseSnapShot;

    /**
     * Both paging fields default to 0, and their setters accept any int, negative included,
     * without a range check.
     */
    @c("pageNum")
    private int mPageNum;

    @c("pageSize")
    private int mPageSize;

    @c("sorters")
    private List<Sorter> mSorters;

    @c("columnNames")
    private List<String> mColumnNames;

    @c("blackListStrategy")
    private BlackListStrategyEnum mBlackListStrategy;

    @c("whiteListStrategy")
    private WhiteListStrategyEnum mWhiteListStrategy;

    /**
     * Unlike the other list fields this starts as an empty ArrayList, so getRecallStrategies
     * returns a non-null list until setRecallStrategies replaces it, possibly with null.
     */
    @c("recallStrategies")
    private List<RecallStrategyBean> mRecallStrategies = new ArrayList<>();

    /**
     * Null until setRecallStrategyCombinerBean is called.
     */
    @c("recallStrategyCombiner")
    private RecallStrategyCombinerBean mRecallStrategyCombinerBean;

    public BlackListStrategyEnum getBlackListStrategy() {
        return mBlackListStrategy;
    }

    public List<String> getColumnNames() {
        return mColumnNames;
    }

    public List<Filter> getFilters() {
        return mFilters;
    }

    public String getGroupBy() {
        return mGroupBy;
    }

    public String getIndex() {
        return mIndex;
    }

    public String getOriginQuery() {
        return mOriginQuery;
    }

    public int getPageNum() {
        return mPageNum;
    }

    public int getPageSize() {
        return mPageSize;
    }

    /**
     * Returns the stored list itself, so adding to it changes this request.
     */
    public List<RecallStrategyBean> getRecallStrategies() {
        return mRecallStrategies;
    }

    public RecallStrategyCombinerBean getRecallStrategyCombiner() {
        return mRecallStrategyCombinerBean;
    }

    public SearchPlugin getSearchPlugin() {
        return mSearchPlugin;
    }

    public List<Sorter> getSorters() {
        return mSorters;
    }

    public List<Statistician> getStatisticians() {
        return mStatisticians;
    }

    public String getTaskID() {
        return mTaskID;
    }

    public WhiteListStrategyEnum getWhiteListStrategy() {
        return mWhiteListStrategy;
    }

    public boolean isUseSnapShot() {
        return mUseSnapShot;
    }

    /**
     * Each setter assigns its argument without checks, null included, and returns this; for
     * example new StandardSearchRequest().setIndex(i).setPageNum(1).setPageSize(20) yields one
     * request with all three fields set.
     */
    public StandardSearchRequest setBlackListStrategy(BlackListStrategyEnum blackListStrategy) {
        mBlackListStrategy = blackListStrategy;
        return this;
    }

    public StandardSearchRequest setColumnNames(List<String> columnNames) {
        mColumnNames = columnNames;
        return this;
    }

    public StandardSearchRequest setFilters(List<Filter> filters) {
        mFilters = filters;
        return this;
    }

    public StandardSearchRequest setGroupBy(String groupBy) {
        mGroupBy = groupBy;
        return this;
    }

    public StandardSearchRequest setIndex(String index) {
        mIndex = index;
        return this;
    }

    public StandardSearchRequest setOriginQuery(String originQuery) {
        mOriginQuery = originQuery;
        return this;
    }

    public StandardSearchRequest setPageNum(int pageNum) {
        mPageNum = pageNum;
        return this;
    }

    public StandardSearchRequest setPageSize(int pageSize) {
        mPageSize = pageSize;
        return this;
    }

    /**
     * Stores the caller's list without copying, so later changes to that list show up in this
     * request and in its toString output.
     */
    public StandardSearchRequest setRecallStrategies(List<RecallStrategyBean> recallStrategies) {
        mRecallStrategies = recallStrategies;
        return this;
    }

    public StandardSearchRequest setRecallStrategyCombinerBean(RecallStrategyCombinerBean recallStrategyCombinerBean) {
        mRecallStrategyCombinerBean = recallStrategyCombinerBean;
        return this;
    }

    public StandardSearchRequest setSearchPlugin(SearchPlugin searchPlugin) {
        mSearchPlugin = searchPlugin;
        return this;
    }

    public StandardSearchRequest setSorters(List<Sorter> sorters) {
        mSorters = sorters;
        return this;
    }

    public StandardSearchRequest setStatisticians(List<Statistician> statisticians) {
        mStatisticians = statisticians;
        return this;
    }

    public StandardSearchRequest setTaskID(String taskID) {
        mTaskID = taskID;
        return this;
    }

    public StandardSearchRequest setUseSnapShot(boolean useSnapShot) {
        mUseSnapShot = useSnapShot;
        return this;
    }

    public StandardSearchRequest setWhiteListStrategy(WhiteListStrategyEnum whiteListStrategy) {
        mWhiteListStrategy = whiteListStrategy;
        return this;
    }

    @Override
    public String toString() {
        // Delegates to GsonUtils.toJson on this object, so the text follows whatever that helper
        // produces for these fields, nested objects included.
        return GsonUtils.toJson(this);
    }

    /**
     * Has only a constructor and getters, so a filter's name, params and fieldName are fixed once
     * it is built.
     */
    public static class Filter {

        @c("name")
        private String mName;

        @c("params")
        private String mParams;

        @c("fieldName")
        private String mFieldName;

        public Filter(String name, String params, String fieldName) {
            mName = name;
            mParams = params;
            mFieldName = fieldName;
        }

        public String getFieldName() {
            return mFieldName;
        }

        public String getName() {
            return mName;
        }

        public String getParams() {
            return mParams;
        }

    }

    /**
     * The initializer of 0 for priority is overwritten by the constructor; for example new
     * RecallStrategyBean(n, p, 3) holds priority 3.
     */
    public static class RecallStrategyBean {

        @c("name")
        private String mName;

        @c("params")
        private String mParams;

        @c("priority")
        private int mPriority = 0;

        public RecallStrategyBean(String name, String params, int priority) {
            mName = name;
            mParams = params;
            mPriority = priority;
        }

        public String getName() {
            return mName;
        }

        public String getParams() {
            return mParams;
        }

        public int getPriority() {
            return mPriority;
        }

    }

    /**
     * Pairs a combiner choice from RecallStrategyCombinerEnum, which has a single constant, with a
     * params string.
     */
    public static class RecallStrategyCombinerBean {

        @c("name")
        private RecallStrategyCombinerEnum mName;

        @c("params")
        private String mParams;

        public RecallStrategyCombinerBean(RecallStrategyCombinerEnum name, String params) {
            mName = name;
            mParams = params;
        }

        public RecallStrategyCombinerEnum getName() {
            return mName;
        }

        public String getParams() {
            return mParams;
        }

    }

    /**
     * All fields are final, so a sorter cannot change after construction; note that the
     * constructor takes order first, then field, then name.
     */
    public static class Sorter {
        @c("order")
        private final String mOrder;

        @c("field")
        private final String mField;

        @c("name")
        private final String mName;

        public Sorter(String order, String field, String name) {
            this.mOrder = order;
            this.mField = field;
            this.mName = name;
        }

        public String getField() {
            return mField;
        }

        public String getName() {
            return mName;
        }

        public String getOrder() {
            return mOrder;
        }
    }

    /**
     * Fixed after construction like Filter; useBeforeFilter is a plain boolean set only through
     * the constructor.
     */
    public static class Statistician {

        @c("name")
        private String mName;

        @c("param")
        private String mParam;

        @c("useBeforeFilter")
        private boolean mUseBeforeFilter;

        public Statistician(String name, String param, boolean useBeforeFilter) {
            mName = name;
            mParam = param;
            mUseBeforeFilter = useBeforeFilter;
        }

        public String getName() {
            return mName;
        }

        public String getParam() {
            return mParam;
        }

        public boolean isUseBeforeFilter() {
            return mUseBeforeFilter;
        }
    }

    /**
     * BlackListStrategyEnum and WhiteListStrategyEnum both declare USE_FOR_SCORE with the same
     * annotation string "UseForScore", yet they remain separate types.
     */
    public enum BlackListStrategyEnum {
        @c("UseForFilter")
        USE_FOR_FILTER,
        @c("FullBlock")
        FULL_BLOCK,
        @c("UseForScore")
        USE_FOR_SCORE,
    }

    public enum RecallStrategyCombinerEnum {
        @c("KeepHighPriorityCombiner")
        KEEP_HIGH_PRIORITY_COMBINER,
    }

    /**
     * Supplies the default for the plugin field above.
     */
    public enum SearchPlugin {
        @c("DefaultSearchPlugin")
        DEFAULT_SEARCH_PLUGIN,
        @c("FullSearchPlugin")
        FULL_SEARCH_PLUGIN,
    }

    public enum StaticsEnum {
        @c("BeforeFilter")
        BEFORE_FILTER,
        @c("AfterFilter")
        AFTER_FILTER,

    }

    public enum WhiteListStrategyEnum {
        @c("OnlyUseWhiteList")
        ONLY_USE_WHITELIST,
        @c("ForceWhiteListFirst")
        FORCE_WHITELIST_FIRST,
        @c("UseForScore")
        USE_FOR_SCORE
    }

}

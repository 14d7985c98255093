/*
 * Carries the settings of one standard search request in a bean that Gson reads and writes under
 * the @SerializedName keys. The settings cover index, queries, paging, result columns, filters,
 * sorters, highlighters, recall strategies and white and black list handling. A request is built
 * either through the nested Builder, whose build hands its fields to a private constructor, or
 * through the no-argument constructor followed by setters. toString and getSign both render the
 * request through GsonHelper, and getSign leaves out the column list. The two nested enums give
 * the list strategies their JSON names.
 */
package com.oplus.oss.server.search;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.oplus.oss.common.GsonHelper;
import com.oplus.oss.server.search.data.CombinerConfig;
import com.oplus.oss.server.search.data.FieldParams;
import com.oplus.oss.server.search.data.FilterConfig;
import com.oplus.oss.server.search.data.Highlighter;
import com.oplus.oss.server.search.data.RecallStrategyConfig;
import com.oplus.oss.server.search.data.SearchPlugin;
import com.oplus.oss.server.search.data.SorterConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keep retains the class through code shrinking so Gson can still reach its fields and no-argument
 * constructor by reflection.
 */
@Keep
public class StandardSearchRequest {
   private static final int RESULT_NUM_UNLIMITED = -1;
   @SerializedName("columnNames")
   private List<String> mColumnNames;
   @SerializedName("blackListStrategy")
   private BlackListStrategyEnum mBlackListStrategy;
   @SerializedName("filters")
   private List<FieldParams> mFilters;
   @SerializedName("groupBy")
   private String mGroupBy;
   @SerializedName("highlighters")
   private List<Highlighter> mHighlighters;
   @SerializedName("index")
   private String mIndex;
   @SerializedName("originQuery")
   private String mOriginQuery;
   @SerializedName("pageNum")
   private int mPageNum;
   @SerializedName("pageSize")
   private int mPageSize;
   /**
    * Starts as an empty list, so a request made by the no-argument constructor, or by Gson without
    * this key, reads empty rather than null. The builder can still hand over null.
    */
   @SerializedName("recallStrategies")
   private List<RecallStrategyConfig> mRecallStrategies = new ArrayList<>();
   @SerializedName("recallStrategyCombiner")
   private CombinerConfig mRecallStrategyCombinerBean;
   @SerializedName("rewriteQuery")
   private String mRewriteQuery;
   /**
    * Defaults to SearchPlugin.DEFAULT_SEARCH_PLUGIN in the same way, both here and in the Builder.
    */
   @SerializedName("searchPlugin")
   private SearchPlugin mSearchPlugin = SearchPlugin.DEFAULT_SEARCH_PLUGIN;
   @SerializedName("sorters")
   private List<SorterConfig> mSorters;
   @SerializedName("statistics")
   private List<FilterConfig> mStatisticians;
   @SerializedName("taskID")
   private String mTaskID;
   @SerializedName("useSnapShot")
   private boolean mUseSnapShot;
   @SerializedName("whiteListStrategy")
   private WhiteListStrategyEnum mWhiteListStrategy;

   /**
    * Public fields with some chainable setters. Fields lacking a setter, such as groupBy,
    * statisticians, rewriteQuery and the white and black list strategies, are set only by
    * assigning them directly.
    */
   public static class Builder {
      public boolean useSnapShot;
      public List<String> columnNames;
      public String groupBy;
      public List<Highlighter> highlighters;
      public String index;
      public String originQuery;
      public int pageNum;
      public int pageSize;
      public String rewriteQuery;
      public String taskID;
      public List<FieldParams> filters;
      public List<SorterConfig> sorters;
      public SearchPlugin searchPlugin = SearchPlugin.DEFAULT_SEARCH_PLUGIN;
      public List<RecallStrategyConfig> recallStrategies = new ArrayList<>();
      public CombinerConfig recallStrategyCombiner;
      public List<FilterConfig> statisticians;
      public WhiteListStrategyEnum whiteListStrategy;
      public BlackListStrategyEnum blackListStrategy;

      /**
       * The null argument only selects the public two-argument constructor; the new request shares
       * the builder's lists rather than copying them.
       */
      public StandardSearchRequest build() {
         return new StandardSearchRequest(this, null);
      }

      /**
       * Null or empty lists are ignored and leave any earlier value, so an empty list cannot clear
       * the columns. withFilters behaves the same way, while the other setters assign what they
       * get, null included.
       */
      public Builder withColumnNames(List<String> columnNames) {
         if (columnNames != null && !columnNames.isEmpty()) {
            this.columnNames = columnNames;
         }

         return this;
      }

      public Builder withFilters(List<FieldParams> filters) {
         if (filters != null && !filters.isEmpty()) {
            this.filters = filters;
         }

         return this;
      }

      public Builder withHighlighters(List<Highlighter> highlighters) {
         this.highlighters = highlighters;
         return this;
      }

      public Builder withIndex(String index) {
         this.index = index;
         return this;
      }

      public Builder withOriginQuery(String originQuery) {
         this.originQuery = originQuery;
         return this;
      }

      public Builder withPageNum(int pageNum) {
         this.pageNum = pageNum;
         return this;
      }

      public Builder withPageSize(int pageSize) {
         this.pageSize = pageSize;
         return this;
      }

      public Builder withRecallStrategies(List<RecallStrategyConfig> recallStrategies) {
         this.recallStrategies = recallStrategies;
         return this;
      }

      public Builder withRecallStrategyCombiner(CombinerConfig recallStrategyCombiner) {
         this.recallStrategyCombiner = recallStrategyCombiner;
         return this;
      }

      public Builder withSearchPlugin(SearchPlugin searchPlugin) {
         this.searchPlugin = searchPlugin;
         return this;
      }

      public Builder withSorters(List<SorterConfig> sorters) {
         this.sorters = sorters;
         return this;
      }

      public Builder withTaskID(String taskID) {
         this.taskID = taskID;
         return this;
      }

      public Builder withUseSnapShot(boolean useSnapShot) {
         this.useSnapShot = useSnapShot;
         return this;
      }
   }

   /**
    * The SerializedName values are the JSON strings these constants map to, for example FULL_BLOCK
    * as FullBlock.
    */
   public enum BlackListStrategyEnum {
      @SerializedName("UseForFilter")
      USE_FOR_FILTER,
      @SerializedName("FullBlock")
      FULL_BLOCK,
      @SerializedName("UseForScore")
      USE_FOR_SCORE;

      /**
       * Builds a new array in declaration order on each call, so one caller's changes never reach
       * another caller's copy.
       */
      public static BlackListStrategyEnum[] all() {
         return new BlackListStrategyEnum[]{USE_FOR_FILTER, FULL_BLOCK, USE_FOR_SCORE};
      }
   }

   /**
    * Mapped the same way; USE_FOR_SCORE here shares its JSON name with the black-list constant but
    * belongs to a separate type.
    */
   public enum WhiteListStrategyEnum {
      @SerializedName("OnlyUseWhiteList")
      ONLY_USE_WHITELIST,
      @SerializedName("ForceWhiteListFirst")
      FORCE_WHITELIST_FIRST,
      @SerializedName("UseForScore")
      USE_FOR_SCORE;

      public static WhiteListStrategyEnum[] all() {
         return new WhiteListStrategyEnum[]{ONLY_USE_WHITELIST, FORCE_WHITELIST_FIRST, USE_FOR_SCORE};
      }
   }

   /**
    * Assigns every builder field by reference, so the request and the builder share list
    * instances.
    */
   private StandardSearchRequest(Builder builder) {
      this.mUseSnapShot = builder.useSnapShot;
      this.mTaskID = builder.taskID;
      this.mOriginQuery = builder.originQuery;
      this.mRewriteQuery = builder.rewriteQuery;
      this.mSearchPlugin = builder.searchPlugin;
      this.mRecallStrategies = builder.recallStrategies;
      this.mRecallStrategyCombinerBean = builder.recallStrategyCombiner;
      this.mSorters = builder.sorters;
      this.mFilters = builder.filters;
      this.mColumnNames = builder.columnNames;
      this.mIndex = builder.index;
      this.mWhiteListStrategy = builder.whiteListStrategy;
      this.mBlackListStrategy = builder.blackListStrategy;
      this.mPageNum = builder.pageNum;
      this.mPageSize = builder.pageSize;
      this.mStatisticians = builder.statisticians;
      this.mHighlighters = builder.highlighters;
      this.mGroupBy = builder.groupBy;
   }

   /**
    * The marker argument is ignored; it only keeps this constructor distinct from the private one.
    */
   public StandardSearchRequest(Builder builder, SearchUtils marker) {
      this(builder);
   }

   /**
    * Leaves fields at their declared defaults, which is also the state Gson starts from before it
    * fills fields from JSON.
    */
   public StandardSearchRequest() {
   }

   public BlackListStrategyEnum getBlackListStrategy() {
      return this.mBlackListStrategy;
   }

   public List<String> getColumnNames() {
      return this.mColumnNames;
   }

   public List<FieldParams> getFilters() {
      return this.mFilters;
   }

   public String getGroupBy() {
      return this.mGroupBy;
   }

   public List<Highlighter> getHighlighters() {
      return this.mHighlighters;
   }

   public String getIndex() {
      return this.mIndex;
   }

   public String getOriginQuery() {
      return this.mOriginQuery;
   }

   public int getPageNum() {
      return this.mPageNum;
   }

   public int getPageSize() {
      return this.mPageSize;
   }

   public List<RecallStrategyConfig> getRecallStrategies() {
      return this.mRecallStrategies;
   }

   public CombinerConfig getRecallStrategyCombiner() {
      return this.mRecallStrategyCombinerBean;
   }

   public String getRewriteQuery() {
      return this.mRewriteQuery;
   }

   public SearchPlugin getSearchPlugin() {
      return this.mSearchPlugin;
   }

   /**
    * Serializes the whole request through GsonHelper, parses that text back into a JSONObject and
    * drops columnNames. Two requests that differ only in their requested columns therefore give
    * equal objects. A JSONException is wrapped in an unchecked RuntimeException.
    */
   public JSONObject getSign() {
      try {
         JSONObject object = new JSONObject(GsonHelper.toJson(this));
         if (object.has("columnNames")) {
            object.remove("columnNames");
         }

         return object;
      } catch (JSONException e) {
         throw new RuntimeException(e);
      }
   }

   public List<SorterConfig> getSorters() {
      return this.mSorters;
   }

   public List<FilterConfig> getStatisticians() {
      return this.mStatisticians;
   }

   public String getTaskID() {
      return this.mTaskID;
   }

   public WhiteListStrategyEnum getWhiteListStrategy() {
      return this.mWhiteListStrategy;
   }

   public boolean isUseSnapShot() {
      return this.mUseSnapShot;
   }

   /**
    * Unlike the other setters, returns this for chaining; setmHighlighters writes the same field
    * without returning anything.
    */
   public StandardSearchRequest setHighlighters(List<Highlighter> highlighters) {
      this.mHighlighters = highlighters;
      return this;
   }

   public void setOriginQuery(String originQuery) {
      this.mOriginQuery = originQuery;
   }

   /**
    * setPageNum and setPageSize write the same fields as setmPageNum and setmPageSize below.
    */
   public void setPageNum(int pageNum) {
      this.mPageNum = pageNum;
   }

   public void setPageSize(int pageSize) {
      this.mPageSize = pageSize;
   }

   public void setUseSnapShot(boolean useSnapShot) {
      this.mUseSnapShot = useSnapShot;
   }

   /**
    * The setm-prefixed setters assign the given value directly, null and empty lists included,
    * unlike the builder's withColumnNames and withFilters.
    */
   public void setmColumnNames(List<String> columnNames) {
      this.mColumnNames = columnNames;
   }

   public void setmFilters(List<FieldParams> filters) {
      this.mFilters = filters;
   }

   public void setmHighlighters(List<Highlighter> highlighters) {
      this.mHighlighters = highlighters;
   }

   public void setmIndex(String index) {
      this.mIndex = index;
   }

   public void setmPageNum(int pageNum) {
      this.mPageNum = pageNum;
   }

   public void setmPageSize(int pageSize) {
      this.mPageSize = pageSize;
   }

   public void setmRecallStrategies(List<RecallStrategyConfig> recallStrategies) {
      this.mRecallStrategies = recallStrategies;
   }

   public void setmSearchPlugin(SearchPlugin searchPlugin) {
      this.mSearchPlugin = searchPlugin;
   }

   public void setmSorters(List<SorterConfig> sorters) {
      this.mSorters = sorters;
   }

   public void setmStatisticians(List<FilterConfig> statisticians) {
      this.mStatisticians = statisticians;
   }

   /**
    * Returns the full GsonHelper JSON text, the form getSign starts from before it removes
    * columnNames.
    */
   @Override
   public String toString() {
      return GsonHelper.toJson(this);
   }
}

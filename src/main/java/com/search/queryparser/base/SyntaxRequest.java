/*
 * Holds a search request (index, keyword, strategy, language and calling package) whose nested
 * types carry Gson name mappings for JSON, and checks the request before use. processParam checks
 * in order a non-empty index, a non-empty keyword, then the strategy, logging and stopping at the
 * first failure. A strategy with a positive custom strategy id passes without its fields being
 * looked at. Otherwise it needs a field relation and a list of search fields, each with a name, a
 * strategy and a non-negative boost. Each strategy also owns an ExecuteResultExtras that gathers
 * execution details into one delimited string.
 */
package com.search.queryparser.base;

import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.search.queryparser.utils.TextUtils;

import java.util.List;
import java.util.StringJoiner;

public class SyntaxRequest {
  private static final String TAG = "SyntaxRequest";

  /**
   * Collects execution details as groups of items: items within one call are joined by commas and
   * the calls by semicolons.
   */
  public static class ExecuteResultExtras {
    public static final String LATENCY_EXTRA = "latency";
    public static final String IS_POSTING_RECALL_EXTRA = "isPostingRecall";
    public static final String HIT_TERM_PERCENT_EXTRA = "HitTermPercent";
    public static final String FILE_TYPE_EXTRA = "fileType";
    public static final String DOCUMENT_TYPE_EXTRA = "documentType";

    /**
     * The semicolon joiner has no prefix or suffix, so before any call getExecuteResult returns an
     * empty string.
     */
    private StringJoiner mExecuteResult = new StringJoiner(";");

    /**
     * Each non-empty call appends one group, for example ("latency", "12") then ("fileType",
     * "pdf") gives "latency,12;fileType,pdf". A null or empty argument array adds nothing, so no
     * empty group appears.
     */
    public void executeExtra(String ... executeItems) {
      if (executeItems == null || executeItems.length == 0) {
        return;
      }

      // The items of this call are joined first so that they land as a single entry in the outer
      // joiner.
      StringJoiner resultItem = new StringJoiner(",");
      for (String executeItem : executeItems) {
        resultItem.add(executeItem);
      }
      mExecuteResult.add(resultItem.toString());
    }

    public String getExecuteResult() {
      return mExecuteResult.toString();
    }
  }

  /**
   * Tuning values read from the strategy's "extras" JSON object. Gson writes each field under its
   * value name and also accepts the alternate spellings when reading, so "experimentId" and
   * "ExperimentID" both fill mExperimentID.
   */
  public static class Extras {

    @SerializedName(value = "experiment_id", alternate = {"experimentId", "experimentID", "ExperimentID"})
    private int mExperimentID;
    /**
     * mCustomStrategyID is separate from SearchStrategy.customStrategyID, and only the latter
     * decides whether validation skips the field checks.
     */
    @SerializedName(value = "customStrategyID", alternate = {"customStrategyId", "CustomStrategyID", "customStrategy_id"})
    private int mCustomStrategyID;
    @SerializedName(value = "latency", alternate = "Latency")
    private long mLatency;
    @SerializedName(value = "isPostingRecall", alternate = "IsPostingRecall")
    private boolean mIsPostingRecall;
    @SerializedName(value = "HitTermPercent", alternate = "hitTermPercent")
    private float mHitTermPercent;
    @SerializedName(value = "fileTypes", alternate = "FileTypes")
    private List<FileType> mFileTypes;
    public int getExperimentID() {
      return mExperimentID;
    }

    public int getCustomStrategyID() {
      return mCustomStrategyID;
    }

    public long getLatency() {
      return mLatency;
    }

    public boolean getIsPostingRecall() {
      return mIsPostingRecall;
    }

    public void setCustomStrategyID(int mCustomStrategyID) {
      this.mCustomStrategyID = mCustomStrategyID;
    }

    public void setExperimentID(int mExperimentID) {
      this.mExperimentID = mExperimentID;
    }

    public void setLatency(long mLatency) {
      this.mLatency = mLatency;
    }

    public void setIsPostingRecall(boolean IsPostingRecall) {
      this.mIsPostingRecall = IsPostingRecall;
    }

    public float getHitTermPercent() {
      return mHitTermPercent;
    }

    public void setHitTermPercent(float hitTermPercent) {
      this.mHitTermPercent = hitTermPercent;
    }

    public List<FileType> getFileTypes() {
      return mFileTypes;
    }

    public void setFileTypes(List<FileType> fileTypes) {
      this.mFileTypes = fileTypes;
    }

    @Override
    public String toString() {
      return "Extras{" +
          "mExperimentID='" + mExperimentID + '\'' +
          ", mCustomStrategyID='" + mCustomStrategyID + '\'' +
          ", mLatency='" + mLatency + '\'' +
          ", mIsPostingRecall='" + mIsPostingRecall + '\'' +
          ", mHitTermPercent='" + mHitTermPercent + '\'' +
          ", mFileTypes='" + mFileTypes + '\'' +
          '}';
    }
  }

  /**
   * One file category with its suffix, read from JSON entries of the extras' file type list.
   */
  public static class FileType {
    @SerializedName(value = "fileType", alternate = {"FileType","filetype"})
    private String mFileType;

    @SerializedName(value = "suffixType", alternate = {"SuffixType","suffixtype"})
    private String mSuffixType;

    public String getFileType() {
      return mFileType;
    }

    public String getSuffixType() {
      return mSuffixType;
    }

    public void setFileType(String fileType) {
      this.mFileType = fileType;
    }

    public void setSuffixType(String suffixType) {
      this.mSuffixType = suffixType;
    }

    @Override
    public String toString() {
      return "{" +
          "mFileType='" + mFileType + '\'' +
          ", mSuffixType='" + mSuffixType + '\'' +
          '}';
    }
  }

  public String index;
  public String keyword;
  public SearchStrategy searchStrategy;
  public String language;
  public String callingPackage;

  /**
   * True when the strategy's custom id is above zero; 0 or a negative id means no custom strategy.
   * Callers must have checked searchStrategy for null first.
   */
  private boolean validCustomDefined() {
    return SearchStrategy.readCustomStrategyId(searchStrategy) > 0;
  }

  /**
   * Rejects a field whose name or strategy is empty by TextUtils.isEmpty, or whose boost is
   * negative. A boost of exactly 0 passes.
   */
  private boolean validSearchField(SearchField searchField) {
    if (TextUtils.isEmpty(searchField.getFieldName())
        || TextUtils.isEmpty(searchField.getStrategy())) {
      Log.e(TAG, "the params of fieldName or strategy in searchField object is null");
      return false;
    }

    // A NaN boost also passes here, since NaN < 0 is false.
    if (searchField.getFieldBoost() < 0d) {
      Log.e(TAG, "the boost[%f] of searchField whose fieldName [%s] and strategy [%s] is less than 0");
      return false;
    }

    return true;
  }

  /**
   * Fails on a null strategy. A strategy with a positive custom id then succeeds at once, so its
   * relation and fields may be null.
   */
  private boolean validSearchStrategy() {
    if (searchStrategy == null) {
      Log.e(TAG, "searchStrategy is null");
      return false;
    }

    if (validCustomDefined()) {
      return true;
    }

    if (searchStrategy.getFieldRelation() == null) {
      Log.e(TAG, "fieldRelation is null");
      return false;
    }

    if (searchStrategy.getSearchFields() == null) {
      Log.e(TAG, "searchFields is null");
      return false;
    }

    // An empty field list passes, since the loop has nothing to reject. The first invalid field
    // ends the check.
    for (final SearchField searchField : searchStrategy.getSearchFields()) {
      if (!validSearchField(searchField)) {
        Log.e(TAG, "searchField is not valid");
        return false;
      }
    }

    return true;
  }

  public static class SearchField {

    public String fieldName;
    public double fieldBoost;
    public String strategy;

    public double getFieldBoost() {
      return fieldBoost;
    }

    public String getFieldName() {
      return fieldName;
    }

    public String getStrategy() {
      return strategy;
    }

    public void setFieldBoost(double fieldBoost) {
      this.fieldBoost = fieldBoost;
    }

    public void setFieldName(String fieldName) {
      this.fieldName = fieldName;
    }

    public void setStrategy(String strategy) {
      this.strategy = strategy;
    }

    @Override
    public String toString() {
      return String.format("\n\tSearchField info: "
              + "\n\t\tstrategy:[%s]"
              + "\n\t\tfileName:[%s]"
              + "\n\t\tfileBoost: [%s]\n",
          strategy, fieldName, fieldBoost);
    }
  }

  /**
   * The relation, fields and ids carry no annotation, so Gson maps them by their Java field names.
   */
  public static class SearchStrategy {
    @SerializedName(value = "extras", alternate = {"Extras","extra", "Extra"})
    private Extras mExtra;
    private List<SearchField> searchFields;
    private String fieldRelation;
    private int experimentID;
    private int customStrategyID;
    /**
     * Created with the strategy, so callers can add execution details without a null check.
     */
    private ExecuteResultExtras mExecuteResultExtra = new ExecuteResultExtras();

    public ExecuteResultExtras getExecuteResultExtra() {
      return mExecuteResultExtra;
    }

    public int getExperimentID() {
      return experimentID;
    }

    public String getFieldRelation() {
      return fieldRelation;
    }

    public List<SearchField> getSearchFields() {
      return searchFields;
    }

    /**
     * Only a strictly positive experiment id counts as an experiment.
     */
    public boolean isExperiment() {
      return experimentID > 0;
    }

    public Extras getExtra() {
      return mExtra;
    }

    public void setFieldRelation(String fieldRelation) {
      this.fieldRelation = fieldRelation;
    }

    public void setSearchFields(List<SearchField> searchFields) {
      this.searchFields = searchFields;
    }

    public void setExperimentID(int experimentID) {
      this.experimentID = experimentID;
    }

    public void setExtra(Extras mExtras) {
      this.mExtra = mExtras;
    }

    /**
     * Static reader of the custom id. It dereferences its argument, so it needs a non-null
     * strategy.
     */
    public static int readCustomStrategyId(SearchStrategy searchStrategy) {
      return searchStrategy.customStrategyID;
    }

    public void setCustomStrategyID(int customStrategyID) {
      this.customStrategyID = customStrategyID;
    }

    public int getCustomStrategyID() {
      return customStrategyID;
    }

    /**
     * The header is followed by each search field's own text; a null field list just leaves the
     * fields out.
     */
    @Override
    public String toString() {
      String result = String.format(
          "\n\tSearchStrategy info: " +
              "\t\tFieldRelation:[%s]" +
              "\n\t\tcustomStrategyID: [%d]\n",
          fieldRelation, customStrategyID);

      if (searchFields != null) {
        for (SearchField searchField : searchFields) {
          result += searchField.toString();
        }
      }
      return result;
    }
  }

  public String getCallingPackage() {
    return callingPackage;
  }

  public String getIndex() {
    return index;
  }

  public String getKeyword() {
    return keyword;
  }

  public String getLanguage() {
    return language;
  }

  public SearchStrategy getSearchStrategy() {
    return searchStrategy;
  }

  /**
   * Returns true only when index, keyword and strategy all pass. The first failing check logs its
   * reason plus a summary and returns false.
   */
  public boolean processParam() {
    if (TextUtils.isEmpty(index)) {
      Log.e(TAG, "index is null");
      return false;
    }

    if (TextUtils.isEmpty(keyword)) {
      Log.e(TAG, "keyword is null");
      return false;
    }

    if (!validSearchStrategy()) {
      Log.e(TAG, "searchStrategy is not valid");
      return false;
    }
    return true;
  }

  public void setCallingPackage(String callingPackage) {
    this.callingPackage = callingPackage;
  }

  public void setIndex(String index) {
    this.index = index;
  }

  public void setKeyword(String keyword) {
    this.keyword = keyword;
  }

  public void setLanguage(String language) {
    this.language = language;
  }

  public void setSearchStrategy(SearchStrategy searchStrategy) {
    this.searchStrategy = searchStrategy;
  }

  @Override
  public String toString() {
    return String.format(
        "\n\tSyntaxRequest info: "
            + "\n\t\tindex:[%s]"
            + "\n\t\tkeyword:[%s]"
            + "\n\t\tsearchStrategy: [%s]\n",
        index, keyword, searchStrategy
    );
  }
}

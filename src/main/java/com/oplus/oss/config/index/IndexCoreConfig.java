/*
 * Holds an index configuration read from JSON through Gson field names and turns its store,
 * search, brief and score field lists into numbered fields. validConfig checks the top-level
 * strings and then each field group, and along the way lets single field configs fill derived
 * values such as a store field's name type or a search field's default tokenizer. init gives every
 * field a sequential id, builds one name-to-id map per group plus an id-to-config table, and links
 * each score field to a search field by name. The name lookups read those maps, so before init
 * they return INVALID_ID or null.
 */
package com.oplus.oss.config.index;

import android.text.TextUtils;
import android.util.SparseArray;

import com.google.gson.annotations.SerializedName;
import com.oplus.oss.common.utils.DmpLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * 索引核心配置
 */
public class IndexCoreConfig {
    private static final String TAG = "IndexCoreConfig";

    /**
     * 无效索引 ID
     */
    public static final int INVALID_ID = -1;

    /**
     * 最小字段 ID
     */
    public static final int MIN_FIELD_ID = 0;

    /**
     * 内部版本
     */
    @SerializedName("internalVersion") public int mInternalVersion;

    /**
     * Next id to hand out; init increments it once per field across all four groups, so ids are
     * unique over the whole config. It is never reset, so a second init call continues from the
     * last value.
     */
    private int mAllocField = 0;
    /**
     * Name-to-id maps indexed by group: 0 store, 1 search, 2 brief, 3 score, matching
     * getConfigType of the store (0), search (1) and score (3) configs. Slots stay null until
     * init, and slot 1 stays null when there is no search list.
     */
    private final HashMap<String, Integer>[] mFieldMapArray = new HashMap[4]; // store, search, brief, score
    /**
     * Id-to-config table filled by init; because ids come from one counter, each id maps to one
     * config even when names repeat across groups.
     */
    private final SparseArray<IFieldConfig> mFieldConfigArray = new SparseArray<>();

    @SerializedName("store") public List<StoreFieldConfig> mStoreFieldConfigs;
    @SerializedName("search") public List<SearchFieldConfig> mSearchFieldConfigs;
    /**
     * Brief and score lists start empty so init and the validation loops can iterate them when
     * nothing assigns them; store and search have no default.
     */
    @SerializedName("brief") public List<BriefFieldConfig> mBriefFieldConfigs = new ArrayList<>();
    @SerializedName("score") public List<ScoreFieldConfig> mScoreFieldConfigs = new ArrayList<>();

    /**
     * 文档筛选配置
     */
    @SerializedName("docFilter") public DocFilterConfig mDocFilterConfig; // 筛选器配置，可能为空

    /**
     * 文件类型配置列表
     */
    @SerializedName("fileType") public List<FileTypeConfig> mFileTypeConfigs;

    /**
     * 文件来源配置列表
     */
    @SerializedName("fileSource") public List<FileSourceConfig> mFileSourceConfigs;

    /**
     * 包名
     */
    @SerializedName("package") public String mPackage;

    /**
     * 位置信息最大个数
     */
    @SerializedName("positionLimit") public int mPositionLimit; // 位置信息限制

    /**
     * 数据来源
     */
    @SerializedName("resource") public String mResource;

    /**
     * 版本名称
     */
    @SerializedName("versionName") public String mVersionName;

    /**
     * 版本号
     */
    @SerializedName("versionCode") public int mVersionCode;

    /**
     * 资源版本号
     */
    @SerializedName("resourceVersionCode") public int mResourceVersionCode;

    /**
     * 支持的内容类型
     */
    @SerializedName("supportContentType") public int mSupportContentType;

    /**
     * 查询数据批量
     */
    @SerializedName("queryBatch") public int mQueryBatch;

    /**
     * 支持的内容大小限制
     */
    @SerializedName("supportContentLimit") public int mSupportContentLimit;

    /**
     * 最大的内容长度
     */
    @SerializedName("maxContentLen") public int mMaxContentLen = Integer.MAX_VALUE; // 最大的内容长度

    /**
     * 高亮配置
     */
    @SerializedName("highlight") public HighlightConfig mHighlightConfig;

    /**
     * 文档大小配置
     */
    @SerializedName("docSize") public DocSizeConfig mDocSizeConfig;

    /**
     * MD5 信息
     */
    @SerializedName("md5") public String mMD5;

    /**
     * 所有字段配置
     */
    private final List<IFieldConfig> mAllFieldConfigs = new ArrayList<>();

    /**
     * 根据搜索字段名查找索引中的字段
     */
    private int findFieldInSearchFieldConfig(final String fieldName) {
        // Linear scan of the search list, not the search map, so the first config with this name
        // wins. It returns INVALID_ID for a null or empty name or a null search list, and the ids
        // it returns mean something only after init has numbered the search fields.
        if (!TextUtils.isEmpty(fieldName) && mSearchFieldConfigs != null) {
            for (SearchFieldConfig config : mSearchFieldConfigs) {
                if (fieldName.equals(config.getFieldName())) {
                    return config.getField();
                }
            }
        }

        return INVALID_ID;
    }

    /**
     * 获取所有字段配置
     */
    public List<IFieldConfig> getAllFieldConfigs() {
        // Filled by init in store, search, brief, score order and empty before init; the live list
        // is returned, so callers' changes affect this config.
        return mAllFieldConfigs;
    }

    /**
     * 获取简要配置字段
     */
    public List<BriefFieldConfig> getBriefFieldConfigs() {
        return mBriefFieldConfigs;
    }

    /**
     * 获取文档筛选配置
     */
    public DocFilterConfig getDocFilterConfig() {
        return mDocFilterConfig;
    }

    /**
     * 获取文档大小配置
     */
    public DocSizeConfig getDocSizeConfig() {
        return mDocSizeConfig;
    }

    /**
     * 获取字段配置表
     */
    public SparseArray<IFieldConfig> getFieldConfigArray() {
        return mFieldConfigArray;
    }

    /**
     * 根据字段名，获取字段编号
     */
    public int getFieldId(final String fieldName, final int configType) {
        // configType selects a map slot; values outside 0..3 give INVALID_ID rather than an array
        // index exception.
        if (configType < 0 || configType >= mFieldMapArray.length) {
            return INVALID_ID;
        }

        final HashMap<String, Integer> fieldMap = mFieldMapArray[configType];
        // Null before init, and for slot 1 when no search list was configured.
        if (fieldMap == null) {
            return INVALID_ID;
        }
        // Unknown names, including null, fall back to INVALID_ID. Example: with two store fields
        // and a search field "title" numbered 2, getFieldId("title", 1) returns 2 and
        // getFieldId("title", 0) returns INVALID_ID.
        return fieldMap.getOrDefault(fieldName, INVALID_ID);
    }

    /**
     * 获取文件类型配置列表
     */
    public List<FileTypeConfig> getFileTypeConfigs() {
        return mFileTypeConfigs;
    }

    public List<FileSourceConfig> getFileSourceConfigs() {
        return mFileSourceConfigs;
    }

    /**
     * 获取高亮配置
     */
    public HighlightConfig getHighlightConfig() {
        return mHighlightConfig;
    }

    /**
     * 获取内部版本编号
     */
    public int getInternalVersion() {
        return mInternalVersion;
    }

    /**
     * 返回最大的内容长度
     */
    public int getMaxContentLen() {
        return mMaxContentLen;
    }

    /**
     * 获取包名
     */
    public String getPackage() {
        return mPackage;
    }

    /**
     * 获取位置信息限制
     */
    public int getPositionLimit() {
        return mPositionLimit;
    }

    /**
     * 获取数据来源
     */
    public String getResource() {
        return mResource;
    }

    /**
     * 获取资源版本号
     */
    public int getResourceVersionCode() {
        return mResourceVersionCode;
    }

    /**
     * 获取分值字段配置
     */
    public List<ScoreFieldConfig> getScoreFieldConfigs() {
        return mScoreFieldConfigs;
    }

    /**
     * 根据字段名，获取检索字段配置
     */
    public SearchFieldConfig getSearchFieldConfig(final String fieldName) {
        // Reads the search map built by init rather than scanning the list, so it returns null
        // before init as well as for an unknown name.
        final HashMap<String, Integer> searchFieldMap = mFieldMapArray[1];
        if (searchFieldMap == null) {
            DmpLog.error(TAG, "there is no search field, it's not legal.");
            return null;
        }

        if (!searchFieldMap.containsKey(fieldName)) {
            DmpLog.error(TAG, String.format("fieldName[%s] has no search field config", fieldName));
            return null;
        }
        // The cast holds because every id in the search map was put into mFieldConfigArray
        // together with its SearchFieldConfig.
        final int systemFieldId = searchFieldMap.get(fieldName);
        return (SearchFieldConfig) mFieldConfigArray.get(systemFieldId);
    }

    /**
     * 获取检索字段配置列表
     */
    public List<SearchFieldConfig> getSearchFieldConfigs() {
        return mSearchFieldConfigs;
    }

    /**
     * 根据字段名，获取存储字段配置
     */
    public StoreFieldConfig getStoreFieldConfig(final String fieldName) {

        // Same lookup as getSearchFieldConfig but on slot 0; a missing name shows up as the null
        // Integer from get instead of through containsKey.
        final HashMap<String, Integer> storeFieldMap = mFieldMapArray[0];
        if (storeFieldMap == null) {
            DmpLog.error(TAG, "there is no search field, it's not legal.");
            return null;
        }

        Integer systemFieldId = storeFieldMap.get(fieldName);
        if (systemFieldId == null) {
            DmpLog.error(TAG, String.format("fieldName[%s] has no store field config", fieldName));
            return null;
        }
        return (StoreFieldConfig) mFieldConfigArray.get(systemFieldId);
    }

    /**
     * 获取存储字段配置列表
     */
    public List<StoreFieldConfig> getStoreFieldConfigs() {
        return mStoreFieldConfigs;
    }

    /**
     * 获取支持的内容限制
     */
    public int getSupportContentLimit() {
        return mSupportContentLimit;
    }

    /**
     * 获取支持的内容类型
     */
    public int getSupportContentType() {
        return mSupportContentType;
    }

    /**
     * 获取版本号
     */
    public int getVersionCode() {
        return mVersionCode;
    }

    /**
     * 获取版本名称
     */
    public String getVersionName() {
        return mVersionName;
    }

    /**
     * 初始化索引配置
     */
    public boolean init() {
        // 初始化存储字段
        HashMap<String, Integer> storeFieldMap = new HashMap<>();
        // Precondition: mStoreFieldConfigs must be non-null; validStoreFieldConfigs rejects a null
        // or empty store list. Ids come from one counter in group order, e.g. 2 store, 3 search, 1
        // brief and 1 score field get 0-1, 2-4, 5 and 6.
        for (StoreFieldConfig config : mStoreFieldConfigs) {
            config.setField(mAllocField++);
            // A repeated name within a group overwrites the earlier map entry, so the name
            // resolves to the later id while both configs stay in mFieldConfigArray.
            storeFieldMap.put(config.getFieldName(), config.getField());
            mFieldConfigArray.put(config.getField(), config);
        }
        mFieldMapArray[0] = storeFieldMap;

        // 初始化检索字段
        if (mSearchFieldConfigs != null) {
            // Search fields are numbered before score fields because the score loop resolves term
            // fields through these ids.
            HashMap<String, Integer> searchFieldMap = new HashMap<>();
            for (SearchFieldConfig config : mSearchFieldConfigs) {
                config.setField(mAllocField++);
                searchFieldMap.put(config.getFieldName(), config.getField());
                mFieldConfigArray.put(config.getField(), config);
            }
            mFieldMapArray[1] = searchFieldMap;
        }

        // 初始化缩略字段
        HashMap<String, Integer> briefFieldMap = new HashMap<>();
        for (BriefFieldConfig config : mBriefFieldConfigs) {
            config.setField(mAllocField++);
            briefFieldMap.put(config.getFieldName(), config.getField());
            mFieldConfigArray.put(config.getField(), config);
        }
        mFieldMapArray[2] = briefFieldMap;

        // 初始化分数
        HashMap<String, Integer> scoreFieldMap = new HashMap<>();
        // Each score field's term field is matched by name against the search list; with no match,
        // an empty term name or no search list it gets INVALID_ID.
        for (ScoreFieldConfig config : mScoreFieldConfigs) {
            config.setField(mAllocField++);
            scoreFieldMap.put(config.getFieldName(), config.getField());
            mFieldConfigArray.put(config.getField(), config);

            // 设置分数字段的关联检索字段
            config.setTermField(findFieldInSearchFieldConfig(config.getTermFieldName()));
        }
        mFieldMapArray[3] = scoreFieldMap;

        // mAllFieldConfigs is appended to, not replaced, and follows the same group order as the
        // ids; running init again adds every config a second time.
        mAllFieldConfigs.addAll(mStoreFieldConfigs);
        if (mSearchFieldConfigs != null) {
            mAllFieldConfigs.addAll(mSearchFieldConfigs);
        }
        mAllFieldConfigs.addAll(mBriefFieldConfigs);
        mAllFieldConfigs.addAll(mScoreFieldConfigs);

        return true;
    }

    /**
     * 设置简要信息字段配置列表
     */
    public void setBriefFieldConfig(List<BriefFieldConfig> briefFieldConfigs) {
        mBriefFieldConfigs = briefFieldConfigs;
    }

    /**
     * 设置内部版本
     */
    public void setInternalVersion(int internalVersion) {
        mInternalVersion = internalVersion;
    }

    /**
     * 设置最大的内容长度
     */
    public void setMaxContentLen(int maxContentLen) {
        mMaxContentLen = maxContentLen;
    }

    /**
     * 设置应用包名
     */
    public void setPackage(String pkg) {
        mPackage = pkg;
    }

    /**
     * 设置位置信息限制
     */
    public void setPositionLimit(int positionLimit) {
        mPositionLimit = positionLimit;
    }

    /**
     * 设置数据来源
     */
    public void setResource(String resource) {
        mResource = resource;
    }

    /**
     * 设置资源版本号
     */
    public void setResourceVersionCode(int resourceVersionCode) {
        mResourceVersionCode = resourceVersionCode;
    }

    /**
     * 设置分数字段配置列表
     */
    public void setScoreFieldConfig(List<ScoreFieldConfig> scoreFieldConfigs) {
        mScoreFieldConfigs = scoreFieldConfigs;
    }

    /**
     * 设置检索字段配置列表
     */
    public void setSearchFieldConfigs(List<SearchFieldConfig> searchFieldConfigs) {
        mSearchFieldConfigs = searchFieldConfigs;
    }
    /**
     * 设置存储字段配置列表
     */
    public void setStoreFieldConfigs(List<StoreFieldConfig> storeFieldConfigs) {
        mStoreFieldConfigs = storeFieldConfigs;
    }

    public void setVersionCode(int versionCode) {
        mVersionCode = versionCode;
    }

    public void setVersionName(String versionName) {
        mVersionName = versionName;
    }

    @Override
    public String toString() {
        return "IndexCoreConfig{" +
                "mAllocField=" + mAllocField +
                ", mFieldMapArray=" + Arrays.toString(mFieldMapArray) +
                ", mFieldConfigArray=" + mFieldConfigArray +
                ", mStoreFieldConfigs=" + mStoreFieldConfigs +
                ", mSearchFieldConfigs=" + mSearchFieldConfigs +
                ", mBriefFieldConfigs=" + mBriefFieldConfigs +
                ", mScoreFieldConfigs=" + mScoreFieldConfigs +
                ", mDocFilterConfig=" + mDocFilterConfig +
                ", mFileTypeConfigs=" + mFileTypeConfigs +
                ", mFileSourceConfigs=" + mFileSourceConfigs +
                ", mPackage='" + mPackage + '\'' +
                ", mPositionLimit=" + mPositionLimit +
                ", mResource='" + mResource + '\'' +
                ", mVersionName='" + mVersionName + '\'' +
                ", mVersionCode=" + mVersionCode +
                ", mResourceVersionCode=" + mResourceVersionCode +
                ", mSupportContentType=" + mSupportContentType +
                ", mSupportContentLimit=" + mSupportContentLimit +
                ", mMaxContentLen=" + mMaxContentLen +
                ", mAllFieldConfigs=" + mAllFieldConfigs +
                '}';
    }

    public boolean validBriefFieldConfigs() {
        // Brief configs are checked one by one; the first invalid one is logged and ends the scan,
        // and an empty list passes.
        for (BriefFieldConfig config : mBriefFieldConfigs) {
            if (!config.validConfig()) {
                DmpLog.error(TAG, "invalid brief field config: " + config.toString());
                return false;
            }
        }

        return true;
    }

    public boolean validConfig() {
        // TextUtils.isEmpty treats null and "" alike, so a missing or blank resource, version name
        // or package fails.
        if (TextUtils.isEmpty(mResource) || TextUtils.isEmpty(mVersionName) || TextUtils.isEmpty(mPackage)) {
            DmpLog.error(TAG, "Invalid Config:" + this);
            return false;
        }

        // Groups are checked in store, search, brief, score order and stop at the first failure,
        // so later groups' validConfig side effects, such as a search field adding its default
        // tokenizer, do not run after an earlier failure.
        if (!validStoreFieldConfigs() || !validSearchFieldConfigs() || !validBriefFieldConfigs() ||
                !validScoreFieldConfigs()) {
            DmpLog.error(TAG, "Invalid Config:" + this);
            return false;
        }

        return true;
    }

    public boolean validScoreFieldConfigs() {
        // ScoreFieldConfig.validConfig always returns true, so this passes for any list, including
        // an empty one.
        for (ScoreFieldConfig config : mScoreFieldConfigs) {
            if (!config.validConfig()) {
                DmpLog.error(TAG, "invalid score field config: " + config.toString());
                return false;
            }
        }

        return true;
    }

    public boolean validSearchFieldConfigs() {
        // A config with no search fields is valid; the store group is the only one that must be
        // non-empty.
        if (mSearchFieldConfigs == null || mSearchFieldConfigs.isEmpty()) {
            DmpLog.debug(TAG, "search field config is empty, resource: " + mResource);
            return true;
        }

        for (SearchFieldConfig config : mSearchFieldConfigs) {
            if (!config.validConfig()) {
                DmpLog.error(TAG, "invalid search field config: " + config.toString());
                return false;
            }

            // The limit applies only when positive. Example: a limit of 100 rejects a field with
            // maxPosition 150 and accepts 100, while a limit of 0 lets any non-negative
            // maxPosition pass.
            if (mPositionLimit > 0 && config.getMaxPosition() > mPositionLimit) {
                DmpLog.error(TAG, "position limit[" + mPositionLimit + "], invalid search field config: " + config);
                return false;
            }
        }

        return true;
    }

    public boolean validStoreFieldConfigs() {
        // At least one store field is required for the config to be valid.
        if (mStoreFieldConfigs == null || mStoreFieldConfigs.size() == 0) {
            DmpLog.error(TAG, "invalid store field config");
            return false;
        }

        // Stops at the first invalid config; StoreFieldConfig.validConfig also sets each field's
        // name type, so this pass must run for identification, checksum and highlight fields to be
        // classified.
        for (StoreFieldConfig config : mStoreFieldConfigs) {
            if (!config.validConfig()) {
                DmpLog.error(TAG, "invalid store field config: " + config.toString());
                return false;
            }
        }

        return true;
    }
}

package com.oplus.oss.config;

import android.text.TextUtils;
import android.util.SparseArray;

import com.oplus.oss.common.GsonHelper;
import com.oplus.oss.common.exception.IllegalConfigException;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.JsonFileReader;
import com.oplus.oss.config.index.BriefFieldConfig;
import com.oplus.oss.config.index.DocFilterConfig;
import com.oplus.oss.config.index.DocSizeConfig;
import com.oplus.oss.config.index.FileSourceConfig;
import com.oplus.oss.config.index.FileTypeConfig;
import com.oplus.oss.config.index.HighlightConfig;
import com.oplus.oss.config.index.IFieldConfig;
import com.oplus.oss.config.index.IndexCoreConfig;
import com.oplus.oss.config.index.ScoreFieldConfig;
import com.oplus.oss.config.index.SearchFieldConfig;
import com.oplus.oss.config.index.StoreFieldConfig;

import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Index configuration for one resource, read from IndexConfig.json in the folder of the chosen
 * index version. Almost every getter delegates to mConfig. An instance built with init false must
 * therefore get setConfig before any getter is used.
 */
public class IndexConfig {

    private static final int INVALID_ID = -1;
    private static final String TAG = "IndexConfig";

    private IndexCoreConfig mConfig;
    private final String mResource;
    private final int mResourceId;

    private String mMD5;

    /**
     * IndexConfig Construction method.
     *
     * @param resource,    the name of oss resource;
     * @param resourceId,  the Id of oss resource;
     * @param init,        the flag to indicate whether need to init;
     */
    public IndexConfig(String resource, int resourceId, boolean init) {
        this.mResource = resource;
        this.mResourceId = resourceId;
        // With init false, no file is read and no MD5 is set; the caller supplies both through
        // setConfig and setMD5. A failed init throws IllegalConfigException with code 2002.
        if (init && !init()) {
            throw new IllegalConfigException("Init IndexConfig for "
                    + resource + " failed, service degradation", 2002);
        }
    }

    private int getMaxPositionCount() {
        return mConfig.getPositionLimit();
    }

    /**
     * Initialize index config from config file
     *
     * @return true if successful false otherwise
     */
    private boolean init() {
        // This may store the default index version as a side effect when none was stored yet.
        int indexVersion = ConfigUtils.getValidIndexVersion(mResource, mResourceId);
        String fileRelativePath = ConfigUtils.genConfigFileRelativePath(indexVersion, mResource);
        String configFileName = ConfigUtils.genIndexConfigFileName();
        String jsonConfig = JsonFileReader.readAssetFileAtPath(configFileName, fileRelativePath);
        DmpLog.info(TAG, "init, resource: " + mResource + ", version: " + indexVersion +
                ", path: " + fileRelativePath + ", fileName: " + configFileName);
        mConfig = GsonHelper.fromJson(jsonConfig, IndexCoreConfig.class);
        DmpLog.debug("gson", "IndexCoreConfig:" + mConfig);
        if (mConfig == null) {
            return false;
        }
        // The hash covers the raw JSON text, so any change to the file, even whitespace, changes
        // it. It is not computed when parsing fails.
        mMD5 = DigestUtils.md5Hex(jsonConfig);
        // mConfig stays assigned even when its own init fails; the constructor then throws.
        return mConfig.init();
    }

    public List<IFieldConfig> getAllFieldConfigs() {
        return mConfig.getAllFieldConfigs();
    }

    /**
     * Linear scan in which the first match wins. Returns null for an empty name, a missing list or
     * no match.
     */
    public BriefFieldConfig getBriefFieldConfig(String fieldName) {
        List<BriefFieldConfig> list = getBriefFieldConfigs();
        if (null == list || TextUtils.isEmpty(fieldName)) {
            return null;
        }
        BriefFieldConfig config;
        for (int i = 0; i < list.size(); i++) {
            config = list.get(i);
            if (fieldName.equals(config.getFieldName())) {
                return config;
            }
        }
        return null;
    }

    public List<BriefFieldConfig> getBriefFieldConfigs() {
        return mConfig.getBriefFieldConfigs();
    }

    public int getBriefFieldId(String fieldName) {
        // The second argument picks the field category: 0 store, 1 search, 2 brief, 3 score,
        // matching the four id getters.
        return mConfig.getFieldId(fieldName, 2);
    }

    public DocFilterConfig getDocFilterConfig() {
        return mConfig.getDocFilterConfig();
    }

    public DocSizeConfig getDocSizeConfig() {
        return mConfig.getDocSizeConfig();
    }

    public IFieldConfig getFieldConfig(int fieldId) {
        // SparseArray.get returns null for an id that has no entry.
        return mConfig.getFieldConfigArray().get(fieldId);
    }

    public SparseArray<IFieldConfig> getFieldConfigArray() {
        return mConfig.getFieldConfigArray();
    }

    /**
     * The global position limit applies only when it is positive. With limit 100 and a field
     * maximum of 500, the result is 100; with limit 0, it is 500.
     */
    public int getFieldMaxPositionCount(SearchFieldConfig config) {
        if (getMaxPositionCount() > 0) {
            return Math.min(getMaxPositionCount(), config.getMaxPosition());
        } else {
            return config.getMaxPosition();
        }
    }

    public List<FileSourceConfig> getFileSourceConfigs() {
        return mConfig.getFileSourceConfigs();
    }

    /**
     * Return the config of file types for this resource
     *
     * @return config of file types
     */
    public List<FileTypeConfig> getFileTypeConfigs() {
        return mConfig.getFileTypeConfigs();
    }

    /**
     * Return the highlight config of this resource.
     *
     * @return highlight config
     */
    public HighlightConfig getHighlightConfig() {
        return mConfig.getHighlightConfig();
    }

    /**
     * Return the config of identification for this resource.
     *
     * @return config of identification
     */
    public StoreFieldConfig getIdentificationConfig() {
        // Every resource must define a store field named "identification". Without one, this
        // throws with code 2010 instead of returning null.
        StoreFieldConfig config = getStoreFieldConfig("identification");
        if (null == config) {
            throw new IllegalConfigException(mResource + " has no identification field!",
                    2010);
        }
        return config;
    }

    public int getInternalVersion() {
        return mConfig.getInternalVersion();
    }

    /**
     * Return the limit of maximum content length for indexing
     *
     * @return the value of content limit length
     */
    public int getMaxContentLen() {
        return mConfig.getMaxContentLen();
    }

    /**
     * Return the config file's MD5 value
     *
     * @return MD5 string
     */
    public String getMd5() {
        return mMD5;
    }

    /**
     * Return the package of resource
     *
     * @return package name
     */
    public String getPackage() {
        return mConfig.getPackage();
    }

    public String getResource() {
        return mResource;
    }

    public int getResourceID() {
        return mResourceId;
    }

    public int getResourceVersionCode() {
        return mConfig.getResourceVersionCode();
    }

    /**
     * Returns the score field config with specified field name
     * null will be returned if no such field
     *
     * @param fieldName, the name of score field;
     * @return the config of score field;
     */
    public ScoreFieldConfig getScoreFieldConfig(String fieldName) {
        List<ScoreFieldConfig> list = getScoreFieldConfigs();
        if (null == list || TextUtils.isEmpty(fieldName)) {
            return null;
        }
        ScoreFieldConfig config;
        for (int i = 0; i < list.size(); i++) {
            config = list.get(i);
            if (fieldName.equals(config.getFieldName())) {
                return config;
            }
        }
        return null;
    }

    public List<ScoreFieldConfig> getScoreFieldConfigs() {
        return mConfig.getScoreFieldConfigs();
    }

    public int getScoreFieldId(String fieldName) {
        return mConfig.getFieldId(fieldName, 3);
    }

    /**
     * Returns the search field config with specified field name
     *
     * @param fieldName, the name of search field;
     * @return the config of search field;
     */
    public SearchFieldConfig getSearchFieldConfig(String fieldName) {
        return mConfig.getSearchFieldConfig(fieldName);
    }

    public List<SearchFieldConfig> getSearchFieldConfigs() {
        return mConfig.getSearchFieldConfigs();
    }

    public int getSearchFieldId(String fieldName) {
        return mConfig.getFieldId(fieldName, 1);
    }

    /**
     * Returns the store field config with specified field name
     *
     * @param fieldName, the name of store field;
     * @return the config of store field;
     */
    public StoreFieldConfig getStoreFieldConfig(String fieldName) {
        return mConfig.getStoreFieldConfig(fieldName);
    }

    public List<StoreFieldConfig> getStoreFieldConfigs() {
        return mConfig.getStoreFieldConfigs();
    }

    public int getStoreFieldId(String fieldName) {
        return mConfig.getFieldId(fieldName, 0);
    }

    /**
     * Return the content length limit for indexing
     *
     * @return the value of content limit length
     */
    public int getSupportContentLimit() {
        return mConfig.getSupportContentLimit();
    }

    /**
     * Return the support level of content data
     *
     * @return the level of content support
     */
    public int getSupportContentType() {
        return mConfig.getSupportContentType();
    }

    /**
     * Return the version code of this resource
     *
     * @return resource version code
     */
    public int getVersionCode() {
        return mConfig.getVersionCode();
    }

    /**
     * Return the version name of this resource
     *
     * @return resource version name
     */
    public String getVersionName() {
        return mConfig.getVersionName();
    }

    /**
     * The MD5 is not updated here; call setMD5 together with this.
     */
    public void setConfig(IndexCoreConfig config) {
        mConfig = config;
    }

    public void setMD5(String md5) {
        mMD5 = md5;
    }

    /**
     * Validate the config is valid or not
     *
     * @return true if the config is valid, otherwise return false
     */
    public boolean validConfig() {
        if (null == mConfig) {
            return false;
        }
        return mConfig.validConfig();
    }
}

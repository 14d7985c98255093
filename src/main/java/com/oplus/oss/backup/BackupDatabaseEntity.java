/*
 * Describes how one resource's database is backed up, either read from JSON through the Gson key
 * names or built during backup by the constructor and setters. It records which resource and
 * database file it is, the directory that file lived in, its schema version and its encryption
 * flag. It also carries the store, chunk, vector and column-processing lists used when the
 * database is handled later. The constructor fills only the identity fields, and every list stays
 * null until a setter or deserialization supplies it, so readers must allow for null.
 */
package com.oplus.oss.backup;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.config.index.ChunkOnFieldConfig;
import com.oplus.oss.config.index.ChunkVectorOnFieldConfig;
import com.oplus.oss.config.index.StoreFieldConfig;

import java.util.List;

/**
 * Backup Database config entity
 */
public class BackupDatabaseEntity extends BackupEntity {
    @SerializedName("resource")
    private String mResource;
    @SerializedName("resourceID")
    private int mResourceID;
    @SerializedName("resourceDatabaseName")
    private String mResourceDatabaseName;
    /**
     * Serialized under the key "databaseRootPath"; the constructor and setOldDatabaseParentPath
     * store the parent directory of the database file here.
     */
    @SerializedName("databaseRootPath")
    private String mOldDatabaseParentPath;
    @SerializedName("store")
    private List<StoreFieldConfig> mStoreFieldConfigs;
    @SerializedName("assetStore")
    private List<StoreFieldConfig> mAssetStoreConfig;
    @SerializedName("chunkOn")
    private List<ChunkOnFieldConfig> mChunkOn;
    @SerializedName("dbVersion")
    private int mDbVersion;
    @SerializedName("vectorOn")
    private List<ChunkVectorOnFieldConfig> mVectorOn;

    /**
     * Column rules that were applied in update mode, set after they run against the opened
     * database.
     */
    @SerializedName("updateColumns")
    private List<BackupConfigEntity.ResourceConfigEntity.CreateColumnsEntity> mUpdateColumnEntities;

    /**
     * Column rules applied in create mode; same element type as the update list.
     */
    @SerializedName("newColumns")
    private List<BackupConfigEntity.ResourceConfigEntity.CreateColumnsEntity> mNewColumnEntities;
    /**
     * Read from JSON or passed to the constructor; it is only stored and reported here, never
     * acted on.
     */
    @SerializedName("supportEncryptionDatabase")
    private boolean mSupportEncryptionDatabase;

    public BackupDatabaseEntity(String resource, String oldDatabaseParentPath,
                                String databaseName, int dbVersion,
                                boolean supportEncryptionDatabase) {
        mResource = resource;
        // The numeric id is not passed in but looked up from ConfigManager by resource name at
        // construction, so it reflects whatever config is loaded at that moment.
        mResourceID = ConfigManager.getInstance().getResourceId(resource);
        mResourceDatabaseName = databaseName;
        mDbVersion = dbVersion;
        mOldDatabaseParentPath = oldDatabaseParentPath;
        mSupportEncryptionDatabase = supportEncryptionDatabase;
    }

    public List<StoreFieldConfig> getAssetStoreConfig() {
        return mAssetStoreConfig;
    }

    public List<ChunkOnFieldConfig> getChunkOn() {
        return mChunkOn;
    }

    public int getDbVersion() {
        return mDbVersion;
    }

    public List<BackupConfigEntity.ResourceConfigEntity.CreateColumnsEntity> getNewColumnEntities() {
        return mNewColumnEntities;
    }

    public String getOldDatabaseParentPath() {
        return mOldDatabaseParentPath;
    }

    public String getResource() {
        return mResource;
    }

    public String getResourceDatabaseName() {
        return mResourceDatabaseName;
    }

    public int getResourceID() {
        return mResourceID;
    }

    /**
     * Finds the store configuration of a field
     *
     * @param fieldName field Name
     * @return configuration, or null if there is none
     */
    public StoreFieldConfig getStoreFieldConfig(String fieldName) {
        // Linear search that returns the first entry whose field name equals fieldName, or null
        // when no list is set or nothing matches. TextUtils.equals lets a null fieldName match an
        // entry with a null field name.
        if (mStoreFieldConfigs == null) {
            return null;
        }
        for (StoreFieldConfig storeFieldConfig : mStoreFieldConfigs) {
            if (TextUtils.equals(storeFieldConfig.getFieldName(), fieldName)) {
                return storeFieldConfig;
            }
        }
        return null;
    }

    public List<StoreFieldConfig> getStoreFieldConfigs() {
        return mStoreFieldConfigs;
    }

    public List<BackupConfigEntity.ResourceConfigEntity.CreateColumnsEntity> getUpdateColumnEntities() {
        return mUpdateColumnEntities;
    }

    public List<ChunkVectorOnFieldConfig> getVectorOn() {
        return mVectorOn;
    }

    public boolean isSupportEncryptionDatabase() {
        return mSupportEncryptionDatabase;
    }

    /**
     * Setters store the list reference as given, so later changes to the caller's list show
     * through the getters.
     */
    public void setAssetStoreConfig(List<StoreFieldConfig> assetStoreConfig) {
        mAssetStoreConfig = assetStoreConfig;
    }

    public void setChunkOn(List<ChunkOnFieldConfig> chunkOn) {
        mChunkOn = chunkOn;
    }

    /**
     * The parameter shadows the field, which is why the assignment needs the explicit this.
     */
    public void setDbVersion(int mDbVersion) {
        this.mDbVersion = mDbVersion;
    }

    public void setNewColumnEntities(List<BackupConfigEntity.ResourceConfigEntity.CreateColumnsEntity> mNewColumnEntities) {
        this.mNewColumnEntities = mNewColumnEntities;
    }

    public void setOldDatabaseParentPath(String oldDatabaseParentPath) {
        mOldDatabaseParentPath = oldDatabaseParentPath;
    }

    public void setResourceDatabaseName(String mResourceDatabaseName) {
        this.mResourceDatabaseName = mResourceDatabaseName;
    }


    /**
     * Replacing this list changes what getStoreFieldConfig searches from then on.
     */
    public void setStoreFieldConfigs(List<StoreFieldConfig> storeFieldConfigs) {
        mStoreFieldConfigs = storeFieldConfigs;
    }

    public void setUpdateColumnEntities(List<BackupConfigEntity.ResourceConfigEntity.CreateColumnsEntity> updateColumnEntities) {
        mUpdateColumnEntities = updateColumnEntities;
    }

    public void setVectorOn(List<ChunkVectorOnFieldConfig> vectorOn) {
        mVectorOn = vectorOn;
    }
}

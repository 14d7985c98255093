/*
 * Collects what a backup summary records: the per-resource database entities, a configure entity,
 * the text splitter's chunk size, the vector version and dimension from settings, and a format
 * version that defaults to Constants.VERSION_CODE. The constructor also fills each database entity
 * with its store-field, vector, chunk and asset configs, looked up by the entity's resource name.
 * Only version and dim carry explicit JSON names.
 */
package com.oplus.oss.backup;

import com.google.gson.annotations.SerializedName;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.DmpSettings;
import com.oplus.oss.common.utils.InstanceCache;
import com.oplus.oss.config.ChunkConfig;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.enginecore.storageengine.utils.splitter.RecursiveCharacterTextSplitter;

import java.util.List;
import java.util.Objects;

public class BackupSummaryEntity {
    private static final String TAG = "BackupSummaryEntity";

    @SerializedName("version")
    private int mVersion = Constants.VERSION_CODE;

    @SerializedName("dim")
    private int mDim;

    private final List<BackupDatabaseEntity> mDatabaseEntities;

    private final DmpConfigureEntity mDmpConfigureEntity;

    private int mChunkSize;

    private String mEmbeddingVersion;

    public BackupSummaryEntity(List<BackupDatabaseEntity> backupDatabaseEntities, DmpConfigureEntity dmpConfigureEntity) {
        this.mDatabaseEntities = backupDatabaseEntities;
        this.mDmpConfigureEntity = dmpConfigureEntity;
        // Any exception, such as the NullPointerException from requireNonNull when no splitter is
        // cached, ends the whole block and is only logged. Fields not yet set keep 0 or null, and
        // entities after the failing one get no configs.
        try {
            RecursiveCharacterTextSplitter textSplitter = InstanceCache.getInstance(RecursiveCharacterTextSplitter.class);
            Objects.requireNonNull(textSplitter);
            mChunkSize = textSplitter.getChunkSize();
            mEmbeddingVersion = DmpSettings.getString("DmpVectorVersion", "");
            // Missing settings give an empty version string and a dimension of 0.
            mDim = DmpSettings.getInt("DmpVectorDim", 0);
            for (BackupDatabaseEntity backupDatabaseEntity : backupDatabaseEntities) {
                String resource = backupDatabaseEntity.getResource();

                backupDatabaseEntity.setStoreFieldConfigs(
                        ConfigManager.getInstance().getIndexConfig(resource).getStoreFieldConfigs());

                ChunkConfig chunkConfig = ConfigManager.getInstance().getChunkconfig(resource);
                // Vector, chunk and asset configs are set only when the resource has a chunk
                // config; without one, the entity gets store-field configs alone.
                if (chunkConfig != null) {
                    backupDatabaseEntity.setVectorOn(chunkConfig.getVectorOnConfigs());
                    backupDatabaseEntity.setChunkOn(chunkConfig.getChunkOnConfigs());
                    backupDatabaseEntity.setAssetStoreConfig(
                            ConfigManager.getInstance().getAssetConfig(resource).getAssetStoreConfig());
                }
            }
        } catch (Exception e) {
            DmpLog.report(TAG, "get configures, happen error: " + e);
        }
    }

    public int getChunkSize() {
        return mChunkSize;
    }

    public List<BackupDatabaseEntity> getDatabaseEntities() {
        return mDatabaseEntities;
    }

    public DmpConfigureEntity getDmpConfigureEntity() {
        return mDmpConfigureEntity;
    }

    public int getDim() {
        return mDim;
    }

    public String getEmbeddingVersion() {
        return mEmbeddingVersion;
    }

    public int getVersion() {
        return mVersion;
    }
}

/*
 * Restore index handler whose asset and context restore only log and return null. restoreVector
 * sends restores that are not in move mode and have a database to UpgradeHandleHelper for this
 * resource. Every other case defers to BaseRestoreIndex.
 */
package com.oplus.oss.backup;

import com.oplus.oss.common.ai.AiSearchService;
import com.oplus.oss.common.ai.ability.LocalSearchClientImpl;
import com.oplus.oss.common.utils.file.FileContentItem;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.indexengine.field.ChunkVectorField;
import com.oplus.oss.enginecore.storageengine.UpgradeHandleHelper;

import java.util.List;

public class SettingsRestore extends BaseRestoreIndex {

    private static final String TAG = "SettingsRestore";

    public SettingsRestore(BackupConfigureHelper backupConfigureHelper, String resource) {
        super(backupConfigureHelper, resource);
    }

    @Override
    public String restoreAsset(String assetPath) {
        DmpLog.debug(TAG, "no implement");
        return null;
    }

    @Override
    public List<FileContentItem> restoreContext(int page, Object searchOption) {
        DmpLog.debug(TAG, "no implement");
        return null;
    }

    @Override
    public List<LocalSearchClientImpl.EmbeddingVector> restoreVector(AiSearchService service, List<ChunkVectorField> chunkVectorFields) {
        // mIsMoveMode and mHasDatabase come from BaseRestoreIndex. On this branch the service
        // argument is not used.
        if (!mIsMoveMode && mHasDatabase) {
            DmpLog.info(TAG,  "res: [" + mResource + "] upgrade restore vector");
            try {
                return UpgradeHandleHelper.INSTANCE.restoreVector(mResource, chunkVectorFields);
            } catch (Exception e) {
                DmpLog.error(TAG, "res: [" + mResource + "] restore error: " + e);
            }
            return null;
        }
        return super.restoreVector(service, chunkVectorFields);
    }

}

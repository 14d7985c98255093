/*
 * Restores a to-do index. Asset and context restore do nothing and return null. Vector restore
 * either defers to the base class or, when upgrading over an existing database, reads the vectors
 * through UpgradeHandleHelper, keyed by the note resource.
 */
package com.oplus.oss.backup;

import com.oplus.oss.common.ai.AiSearchService;
import com.oplus.oss.common.ai.ability.LocalSearchClientImpl.EmbeddingVector;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.file.FileContentItem;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.enginecore.indexengine.field.ChunkVectorField;
import com.oplus.oss.enginecore.storageengine.UpgradeHandleHelper;

import java.util.List;

public class TodoRestore extends BaseRestoreIndex {

    private static final String TAG = "TodoRestore";

    public TodoRestore(BackupConfigureHelper backupConfigureHelper,
            String tableName) {
        super(backupConfigureHelper, tableName);
    }

    @Override
    public String restoreAsset(String str) {
        DmpLog.debug(TAG, "no implement");
        return null;
    }

    @Override
    public List<FileContentItem> restoreContext(int i, Object obj) {
        DmpLog.debug(TAG, "no implement");
        return null;
    }

    @Override
    public List<EmbeddingVector> restoreVector(AiSearchService aiSearchService,
            List<ChunkVectorField> list) {
        // The base-class path handles move mode and the case where no database is present, so only
        // an in-place upgrade goes through the upgrade helper.
        if (mIsMoveMode || !mHasDatabase) {
            return super.restoreVector(aiSearchService, list);
        }
        DmpLog.info(TAG, "res: [" + ConfigManager.getNoteResource() + "] upgrade restore vector");
        try {
            return UpgradeHandleHelper.INSTANCE.restoreVector(ConfigManager.getNoteResource(), list);
        } catch (Exception e) {
            // Any failure is logged and returns null instead of throwing, so callers must accept a
            // null vector list.
            DmpLog.errorWithThrowable(TAG, "restore error", e);
            return null;
        }
    }
}

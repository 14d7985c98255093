/*
 * Restores indexed data for the AI memory bills source and supports only vector restoration; asset
 * and context restore just log and return null. Vector restore defers to BaseRestoreIndex in move
 * mode or when no database exists. Otherwise it pulls vectors for a fixed source key from
 * UpgradeHandleHelper.
 */
package com.oplus.oss.backup;

import com.oplus.oss.common.ai.ability.LocalSearchClientImpl;
import com.oplus.oss.common.ai.AiSearchService;
import com.oplus.oss.common.utils.file.FileContentItem;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.indexengine.field.ChunkVectorField;
import com.oplus.oss.enginecore.storageengine.UpgradeHandleHelper;

import java.util.List;

public class AIMemoryBillsRestore extends BaseRestoreIndex {
    private static final String TAG = "AIMemoryBillsRestore";

    public AIMemoryBillsRestore(BackupConfigureHelper configureHelper, String appId) {
        super(configureHelper, appId);
    }

    @Override // com.oplus.oss.backup.BaseRestoreIndex
    public String restoreAsset(String fileName) {
        DmpLog.debug(TAG, "no implement");
        return null;
    }

    @Override // com.oplus.oss.backup.BaseRestoreIndex
    public List<FileContentItem> restoreContext(int showFlag, Object category) {
        DmpLog.debug(TAG, "no implement");
        return null;
    }

    @Override // com.oplus.oss.backup.BaseRestoreIndex
    public List<LocalSearchClientImpl.EmbeddingVector> restoreVector(AiSearchService aiSearchService, List<ChunkVectorField> datas) {
        // Both flags are inherited from BaseRestoreIndex, and either condition selects the default
        // restore path.
        if (mIsMoveMode || !mHasDatabase) {
            return super.restoreVector(aiSearchService, datas);
        }
        DmpLog.info(TAG, "res: [com.oplus.aimemory#billsDonate_Bills] upgrade restore vector");
        try {
            // The key names the bills donation source that the upgrade helper reads vectors for.
            return UpgradeHandleHelper.INSTANCE.restoreVector("com.oplus.aimemory#billsDonate_Bills", datas);
        } catch (Exception e) {
            DmpLog.error(TAG, "restore error: " + e);
            // Any failure yields null instead of propagating, so callers must treat null as no
            // vectors restored.
            return null;
        }
    }
}

/*
 * Restore handler for the calendar resource. Context and asset restore only log and return null.
 * Vector restore goes through the upgrade helper when not in move mode and a database is present,
 * and otherwise falls back to the base class.
 */
package com.oplus.oss.backup;

import com.oplus.oss.common.ai.AiSearchService;
import com.oplus.oss.common.ai.ability.LocalSearchClientImpl;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.file.FileContentItem;
import com.oplus.oss.enginecore.indexengine.field.ChunkVectorField;
import com.oplus.oss.enginecore.storageengine.UpgradeHandleHelper;

import java.util.List;

public class CalendarRestore extends BaseRestoreIndex {

    public static final String TAG = "CalendarRestore";

    public CalendarRestore(BackupConfigureHelper helper, String resourceName) {
        super(helper, resourceName);
    }

    @Override
    public List<FileContentItem> restoreContext(int chunkId, Object value) {
        DmpLog.debug(TAG, "no implement");
        return null;
    }

    @Override
    public String restoreAsset(String filePath) {
        DmpLog.debug(TAG, "no implement");
        return null;
    }

    @Override
    public List<LocalSearchClientImpl.EmbeddingVector> restoreVector(AiSearchService aiSearchService, List<ChunkVectorField> vectorFields) {
        // Both flags are inherited from BaseRestoreIndex; only a non-move restore that has a
        // database takes the upgrade path.
        if (!mIsMoveMode && mHasDatabase) {
            DmpLog.info(TAG, "res: [calendar] upgrade restore vector");
            try {
                return UpgradeHandleHelper.INSTANCE.restoreVector("calendar", vectorFields);
            } catch (Exception e) {
                DmpLog.error(TAG, "restore error: " + e);
            }
            // A failed upgrade restore returns null rather than falling back to the base
            // implementation.
            return null;
        }
        return super.restoreVector(aiSearchService, vectorFields);
    }
}

/*
 * Restore handler for the calendarTodo resource, mirroring the calendar one. Context and asset
 * restore only log and return null. Vector restore uses the upgrade helper outside move mode when
 * a database exists, and otherwise defers to BaseRestoreIndex.
 */
package com.oplus.oss.backup;

import com.oplus.oss.common.ai.AiSearchService;
import com.oplus.oss.common.ai.ability.LocalSearchClientImpl;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.file.FileContentItem;
import com.oplus.oss.enginecore.indexengine.field.ChunkVectorField;
import com.oplus.oss.enginecore.storageengine.UpgradeHandleHelper;

import java.util.List;

public class CalendarTodoRestore extends BaseRestoreIndex {

    private static final String TAG = "TodoRestore";

    public CalendarTodoRestore(BackupConfigureHelper helper, String resourceName) {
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
        // Move mode, or the absence of a database, sends the call to the base class instead.
        if (!mIsMoveMode && mHasDatabase) {
            DmpLog.info(TAG, "res: [calendarTodo] upgrade restore vector");
            try {
                return UpgradeHandleHelper.INSTANCE.restoreVector("calendarTodo", vectorFields);
            } catch (Exception e) {
                // The exception is logged with its stack trace and null is returned, with no
                // fallback to the base class.
                DmpLog.errorWithThrowable(TAG, "restore error", e);
            }
            return null;
        }
        return super.restoreVector(aiSearchService, vectorFields);
    }
}

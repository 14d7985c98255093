/*
 * Restores gallery data from an index database. Theme data is copied only in move mode when an old
 * database is present, and vectors come from the upgrade helper in upgrade mode.
 */
package com.oplus.oss.backup;

import com.oplus.oss.common.ai.AiSearchService;
import com.oplus.oss.common.ai.ability.LocalSearchClientImpl;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.file.FileContentItem;
import com.oplus.oss.common.utils.processor.RestoreGalleryGetter;
import com.oplus.oss.enginecore.indexengine.field.ChunkVectorField;
import com.oplus.oss.enginecore.storageengine.UpgradeHandleHelper;

import java.util.List;

public class GalleryRestore extends BaseRestoreIndex {

    public static final String TAG = "GalleryRestore";
    private volatile static boolean sHasRestoredTheme = false;

    public GalleryRestore(BackupConfigureHelper configureHelper, String resource) {
        super(configureHelper, resource);
    }

    @Override
    public String restoreAsset(String fileMetaDataInfo) {
        DmpLog.debug(TAG, "no implement");
        return null;
    }

    @Override
    public List<FileContentItem> restoreContext(int uid, Object o) {
        DmpLog.debug(TAG, "no implement");
        return null;
    }

    /**
     * The base class's restoreTheme always runs first. The gallery-specific copy of all theme data
     * follows only in move mode with a database, and its exceptions are logged rather than passed
     * to the caller.
     */
    @Override
    public void restoreTheme(List<String> sourcePaths, List<Long> destinationTypes) {
        super.restoreTheme(sourcePaths, destinationTypes);
        // 非 move 模式无需恢复主题
        if (!mIsMoveMode) {
            DmpLog.debug(TAG, "not move mode, skip restore theme");
            return;
        }

        // Both the flag and the field are checked, so a set flag with a null database still skips
        // the copy.
        if (!mHasDatabase || mDatabase == null) {
            DmpLog.debug(TAG, "no database available, skip restore theme");
            return;
        }
        try {
            RestoreGalleryGetter.restoreAllThemeData(sourcePaths, destinationTypes);
        } catch (Exception e) {
            DmpLog.errorWithThrowable(TAG, "restoreTheme error: " + e.getMessage(), e);
        }
    }

    /**
     * Same choice as in FileRestore, but with the "gallery" key. Upgrade mode with a database
     * reads from UpgradeHandleHelper and returns null on error; otherwise the base class decides.
     */
    @Override
    public List<LocalSearchClientImpl.EmbeddingVector> restoreVector(AiSearchService aiSearchService, List<ChunkVectorField> fields) {
        // res: [gallery] upgrade restore vector
        if (!mIsMoveMode && mHasDatabase) {
            DmpLog.info(TAG, "res: [gallery] upgrade restore vector");
            try {
                return UpgradeHandleHelper.INSTANCE.restoreVector("gallery", fields);
            } catch (Exception e) {
                DmpLog.errorWithThrowable(TAG, "restore error: " + e.getMessage(), e);
                return null;
            }
        }
        return super.restoreVector(aiSearchService, fields);
    }
}

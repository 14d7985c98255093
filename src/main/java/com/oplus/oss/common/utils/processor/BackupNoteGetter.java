/*
 * Chooses between two note resource keys before forwarding to the shared vector-text helpers in
 * BackupBaseGetter. Each method asks ConfigManager for the first key's id and uses that key when
 * it is registered, otherwise the second. This lets one getter serve whichever note resource the
 * configuration knows.
 */
package com.oplus.oss.common.utils.processor;

import com.oplus.oss.config.ConfigManager;

public class BackupNoteGetter extends BackupBaseGetter {
    private static final String TAG = "BackupNoteGetter";

    private static final int GET_ASSET_PARAMS_LENGTH = 5;

    public static Object getVectorTextByChunkID(Object[] sourceColumnNames, Object[] sourceValues, Object[] destColumnNames) {
        // getResourceId returns -1 for an unregistered key; the second key is then used without a
        // check of its own.
        if (ConfigManager.getInstance().getResourceId("com.coloros.note#note") != -1) {
            return BackupBaseGetter.getVectorTextByChunkID("com.coloros.note#note", sourceColumnNames, sourceValues, destColumnNames);
        }
        return BackupBaseGetter.getVectorTextByChunkID("com.oneplus.note#note", sourceColumnNames, sourceValues, destColumnNames);
    }

    public static Object getVectorTextByDocID(Object[] sourceColumnNames, Object[] sourceValues, Object[] destColumnNames) {
        if (ConfigManager.getInstance().getResourceId("com.coloros.note#note") != -1) {
            return BackupBaseGetter.getVectorTextByDocID("com.coloros.note#note", sourceColumnNames, sourceValues, destColumnNames);
        }
        return BackupBaseGetter.getVectorTextByDocID("com.oneplus.note#note", sourceColumnNames, sourceValues, destColumnNames);
    }
}

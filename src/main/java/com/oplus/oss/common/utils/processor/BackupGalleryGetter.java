/*
 * Binds BackupBaseGetter's helpers to the gallery resource key. Besides the two vector-text
 * lookups shared with the other getters, it forwards the theme-key lookup, which reads the key
 * stored in the meta-info table for a document id. Each method returns the base result unchanged.
 */
package com.oplus.oss.common.utils.processor;

public class BackupGalleryGetter extends BackupBaseGetter{
    private static final String TAG = "BackupGalleryGetter";

    public static Object getThemeKeyByMetainfo(Object[] sourceColumnNames, Object[] sourceValues,
                                               Object[] destColumnNames) {
        return BackupBaseGetter.getThemeKeyByMetainfo("gallery", sourceColumnNames, sourceValues, destColumnNames);
    }

    public static Object getVectorTextByChunkID(Object[] sourceColumnNames, Object[] sourceValues, Object[] destColumnNames) {
        return BackupBaseGetter.getVectorTextByChunkID("gallery", sourceColumnNames, sourceValues, destColumnNames);
    }

    public static Object getVectorTextByDocID(Object[] sourceColumnNames, Object[] sourceValues, Object[] destColumnNames) {
        return BackupBaseGetter.getVectorTextByDocID("gallery", sourceColumnNames, sourceValues, destColumnNames);
    }
}

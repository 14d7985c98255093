/*
 * Binds the shared vector-text lookups in BackupBaseGetter to one fixed bills resource key. Each
 * method forwards its three arrays and returns the base result unchanged, including null on any
 * failure.
 */
package com.oplus.oss.common.utils.processor;

public class BackupAIMemoryBillsGetter extends BackupBaseGetter {
    private static final String TAG = "BackupAIMemoryBillsGetter";

    public static Object getVectorTextByChunkID(Object[] sourceColumnNames, Object[] sourceValues, Object[] destColumnNames) {
        return BackupBaseGetter.getVectorTextByChunkID("com.oplus.aimemory#billsDonate_Bills", sourceColumnNames, sourceValues, destColumnNames);
    }

    public static Object getVectorTextByDocID(Object[] sourceColumnNames, Object[] sourceValues, Object[] destColumnNames) {
        return BackupBaseGetter.getVectorTextByDocID("com.oplus.aimemory#billsDonate_Bills", sourceColumnNames, sourceValues, destColumnNames);
    }
}

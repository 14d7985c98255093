/*
 * Points BackupBaseGetter's chunk-level and document-level vector-text lookups at one fixed memory
 * resource key. It has no checks of its own, so inputs and results follow the base methods
 * exactly.
 */
package com.oplus.oss.common.utils.processor;

public class BackupAIMemoryGetter extends BackupBaseGetter {
    private static final String TAG = "BackupAIMemoryGetter";

    public static Object getVectorTextByChunkID(Object[] sourceColumnNames, Object[] sourceValues, Object[] destColumnNames) {
        return BackupBaseGetter.getVectorTextByChunkID("com.oplus.aimemory#donate_AIMemory", sourceColumnNames, sourceValues, destColumnNames);
    }

    public static Object getVectorTextByDocID(Object[] sourceColumnNames, Object[] sourceValues, Object[] destColumnNames) {
        return BackupBaseGetter.getVectorTextByDocID("com.oplus.aimemory#donate_AIMemory", sourceColumnNames, sourceValues, destColumnNames);
    }
}

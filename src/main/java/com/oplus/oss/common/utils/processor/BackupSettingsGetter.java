/*
 * A thin binding of BackupBaseGetter's chunk and document vector-text lookups to the settings
 * resource key; all checks, lookups and error handling happen in the base methods.
 */
package com.oplus.oss.common.utils.processor;

public class BackupSettingsGetter extends BackupBaseGetter {
    public static Object getVectorTextByChunkID(Object[] sourceColumnNames, Object[] sourceValues, Object[] destColumnNames) {
        return BackupBaseGetter.getVectorTextByChunkID("settings", sourceColumnNames, sourceValues, destColumnNames);
    }

    public static Object getVectorTextByDocID(Object[] sourceColumnNames, Object[] sourceValues, Object[] destColumnNames) {
        return BackupBaseGetter.getVectorTextByDocID("settings", sourceColumnNames, sourceValues, destColumnNames);
    }
}

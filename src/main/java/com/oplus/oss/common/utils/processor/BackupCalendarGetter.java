/*
 * Binds the shared vector-text lookups to the calendar resource key. Both methods forward their
 * column-name and value arrays to BackupBaseGetter and return its array or null as is.
 */
package com.oplus.oss.common.utils.processor;

public class BackupCalendarGetter extends BackupBaseGetter {
    private static final String TAG = "BackupCalendarGetter";

    public static Object getVectorTextByChunkID(Object[] sourceColumnNames, Object[] sourceValues, Object[] destColumnNames) {
        return BackupBaseGetter.getVectorTextByChunkID("calendar", sourceColumnNames, sourceValues, destColumnNames);
    }

    public static Object getVectorTextByDocID(Object[] sourceColumnNames, Object[] sourceValues, Object[] destColumnNames) {
        return BackupBaseGetter.getVectorTextByDocID("calendar", sourceColumnNames, sourceValues, destColumnNames);
    }
}

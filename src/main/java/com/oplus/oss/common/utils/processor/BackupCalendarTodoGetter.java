/*
 * Forwards chunk-level and document-level vector-text lookups to BackupBaseGetter under the
 * calendarTodo resource key. It returns the base result, an update array or null, without any
 * checks of its own.
 */
package com.oplus.oss.common.utils.processor;

public class BackupCalendarTodoGetter extends BackupBaseGetter {
    private static final String TAG = "BackupCalendarTodoGetter";
    public static Object getVectorTextByChunkID(Object[] sourceColumnNames, Object[] sourceValues, Object[] destColumnNames) {
        return BackupBaseGetter.getVectorTextByChunkID("calendarTodo", sourceColumnNames, sourceValues, destColumnNames);
    }

    public static Object getVectorTextByDocID(Object[] sourceColumnNames, Object[] sourceValues, Object[] destColumnNames) {
        return BackupBaseGetter.getVectorTextByDocID("calendarTodo", sourceColumnNames, sourceValues, destColumnNames);
    }
}

/*
 * Routes a resource's fields to field handlers, range fields to chunk sinks and data records to a
 * record handler, all buffered in memory until flush. flush writes the three stages in a fixed
 * order inside one resource transaction and marks it successful only if every stage succeeds.
 */
package com.oplus.oss.enginecore.storageengine.sqlite;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.base.DataRecord;
import com.oplus.oss.enginecore.base.FieldProvider;
import com.oplus.oss.enginecore.base.RecordWriter;
import com.oplus.oss.enginecore.storageengine.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

public class IndexBuilder implements RecordWriter {
    /**
     * Order matters: each field goes to the first handler that accepts it, tried as store, then
     * search, then brief.
     */
    public final List<RecordHandler> handlers = new ArrayList<>();
    public final List<FieldSink> chunkHandlers = new ArrayList<>();
    public final DataRecordHandler recordHandler;
    public final int resourceId;

    public IndexBuilder(final int resourceId) {
        this.resourceId = resourceId;

        handlers.add(new StoreFieldHandler(resourceId));
        handlers.add(new SearchFieldHandler(resourceId));
        handlers.add(new BriefFieldHandler(resourceId));

        chunkHandlers.add(new AssetFieldSink(resourceId));
        chunkHandlers.add(new DocFieldSink(resourceId));

        recordHandler = new DataRecordHandler(resourceId);
    }

    /**
     * 在同一事务中保存全部待写入的字段与数据记录
     */
    @Override
    public boolean flush() {
        DatabaseManager manager = DatabaseManager.getInstance();
        DmpLog.info("SqliteIndexBuilder", "save");
        // A failed stage returns false before markTransactionSuccessful, and the finally block
        // still ends the transaction, so it ends without the success mark.
        manager.beginTransaction(resourceId);
        try {
            // Each handler clears a buffer only once the writes for it succeed, so unwritten data
            // stays buffered after a failed flush.
            for (RecordHandler handler : handlers) {
                if (!handler.save()) {
                    DmpLog.error("SqliteIndexBuilder", "save failed");
                    return false;
                }
            }

            for (FieldSink handler : chunkHandlers) {
                if (!handler.save()) {
                    DmpLog.error("SqliteIndexBuilder", "save chunk failed");
                    return false;
                }
            }

            if (!recordHandler.save()) {
                DmpLog.error("SqliteIndexBuilder", "save or delete data record failed");
                return false;
            }

            manager.markTransactionSuccessful(resourceId);
            return true;
        } finally {
            manager.endTransaction(resourceId);
        }

    }

    @Override
    public void appendFields(int id, List<FieldProvider> fieldProviders) {
        for (FieldProvider fieldProvider : fieldProviders) {
            for (RecordHandler handler : handlers) {
                // A field that no handler accepts is dropped without notice.
                if (handler.handleField(id, fieldProvider)) {
                    break;
                }
            }
        }
    }

    @Override
    public void putRecord(int docId, DataRecord dataRecord) {
        recordHandler.handleRecord(docId, dataRecord);
    }

    @Override
    public void appendFieldsRange(int id, int chunkId, List<FieldProvider> fieldProviders) {
        for (FieldProvider fieldProvider : fieldProviders) {
            for (FieldSink sink : chunkHandlers) {
                // The same first-accepting rule applies to chunk sinks, tried as asset, then doc.
                if (sink.addField(id, chunkId, fieldProvider)) {
                    break;
                }
            }
        }
    }
}

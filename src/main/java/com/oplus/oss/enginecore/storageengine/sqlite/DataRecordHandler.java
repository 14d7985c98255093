/*
 * Buffers per-document data record changes, new PlainDataRecords to add and ResolvingDataRecords
 * to delete. save applies them to the data record table, adds before deletes.
 */
package com.oplus.oss.enginecore.storageengine.sqlite;

import android.util.ArraySet;
import android.util.SparseArray;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.base.DataRecord;
import com.oplus.oss.enginecore.base.PlainDataRecord;
import com.oplus.oss.enginecore.base.ResolvingDataRecord;
import com.oplus.oss.enginecore.storageengine.adapter.DataRecordTableAdapter;

public class DataRecordHandler implements DefaultRecordHandler {
    /**
     * Keyed by document id, so a later plain record for the same id replaces the earlier one.
     */
    public final SparseArray<DataRecord> pendingRecords = new SparseArray<>();
    public final ArraySet<Integer> deletedIds = new ArraySet<>();
    public final int resourceId;

    public DataRecordHandler(int resourceId) {
        this.resourceId = resourceId;
    }

    @Override
    public boolean save() {
        final int newSize = pendingRecords.size();
        for (int i = 0; i < newSize; i++) {
            final int docId = pendingRecords.keyAt(i);
            final DataRecord dataRecord = pendingRecords.valueAt(i);
            final boolean updated = DataRecordTableAdapter.addDataRecord(resourceId,docId, dataRecord);
            // A failure returns false with both buffers still filled, so a later save retries all
            // of them.
            if (!updated) {
                DmpLog.error("DataRecordHandler", "add new data record failed");
                return false;
            }
        }

        // Deletes run after adds, so an id that is both pending and marked deleted ends up
        // deleted.
        if (!deletedIds.isEmpty()) {
            final boolean deleted = DataRecordTableAdapter.deleteDataRecords(resourceId,deletedIds.stream().toList());
            if (!deleted) {
                DmpLog.error("DataRecordHandler", "delete data record failed");
                return false;
            }
        }

        pendingRecords.clear();
        deletedIds.clear();
        return true;
    }

    public boolean handleRecord(final int docId, final DataRecord dataRecord) {
        if (dataRecord instanceof PlainDataRecord) {
            pendingRecords.put(docId, dataRecord);
            // A newer plain record cancels an earlier delete mark, but a delete mark keeps a
            // pending add: plain then resolving for id 7 adds 7 and then deletes it on save.
            deletedIds.remove(docId);
        } else if (dataRecord instanceof ResolvingDataRecord) {
            deletedIds.add(docId);
        } else {
            DmpLog.debug("DataRecordHandler", "in handle method, be not supported record type (DataRecordFromSDK/DataRecordFromDB)");
        }
        // Always reports success, even for unsupported record types, which are only logged.
        return true;
    }
}

/*
 * Builds inverted lists from MultiIndexField terms, one InvList per term name and field, each
 * entry a DocInfo holding the document's term count, indexes and per-score-field timestamps. It
 * also sums the term counts per field and document. save writes every inverted list first, then
 * stores the summed counts as one Brief per field.
 */
package com.oplus.oss.enginecore.storageengine.sqlite;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.SparseLongArray;

import com.oplus.oss.common.exception.IndexDataErrorException;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.config.IndexConfig;
import com.oplus.oss.config.index.ScoreFieldConfig;
import com.oplus.oss.enginecore.base.ChunkRecord;
import com.oplus.oss.enginecore.base.FieldProvider;
import com.oplus.oss.enginecore.indexengine.field.MultiIndexField;
import com.oplus.oss.enginecore.storageengine.DatabaseManager;
import com.oplus.oss.enginecore.storageengine.item.Brief;
import com.oplus.oss.enginecore.storageengine.item.DocInfo;
import com.oplus.oss.enginecore.storageengine.item.InvList;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SearchFieldHandler implements RecordHandler {
    /**
     * Keyed by term name plus field number, so the same word in two fields keeps two lists.
     */
    public final Map<ChunkRecord.IndexTermKey, InvList> termItems = new HashMap<>();
    /**
     * Maps field number to a map from document id to that document's summed term count in the
     * field.
     */
    public final SparseArray<SparseIntArray> termCounts = new SparseArray<>();
    public final int fieldCount;
    public final short basePayloadField;
    public final int resourceId;

    public SearchFieldHandler(final int resourceId) {
        this.resourceId = resourceId;
        IndexConfig config = ConfigManager.getInstance().getIndexConfig(resourceId);
        List<ScoreFieldConfig> scoreFieldConfigs = config.getScoreFieldConfigs();
        fieldCount = scoreFieldConfigs != null ? scoreFieldConfigs.size() : 0;
        // The first score field config gives the base field number that timestamp slots are offset
        // from; it is -1 when there are no score fields.
        basePayloadField = (short) (fieldCount > 0 ? scoreFieldConfigs.get(0).getField() : -1);
    }

    @Override
    public boolean handleField(int id, FieldProvider fieldProvider) {
        if (fieldProvider instanceof MultiIndexField) {
            MultiIndexField multiIndexField = (MultiIndexField) fieldProvider;
            String key = multiIndexField.getName();
            short field = multiIndexField.getField();
            int termCount = multiIndexField.getCount();

            ChunkRecord.IndexTermKey uri = new ChunkRecord.IndexTermKey(key, field);
            InvList invList = termItems.get(uri);
            if (invList == null) {
                invList = new InvList(key, field);
                termItems.put(uri, invList);
            }

            SparseLongArray localTimestamps = multiIndexField.getTimestamps();
            int payloadCount = localTimestamps == null ? 0 : localTimestamps.size();

            // Every term must carry exactly one timestamp per configured score field; any count
            // mismatch, including none given while score fields exist, aborts with code 6010.
            if (fieldCount != payloadCount) {
                throw new IndexDataErrorException(new StringBuilder()
                        .append("SqliteSearchFieldHandler")
                        .append("handle payloads fail").append(", payload config field count:")
                        .append(fieldCount).append("input payload count:")
                        .append(payloadCount).toString(), 6010);
            }

            long[] timestamps = null;
            if (payloadCount != 0) {
                // A count above zero means score fields exist, so this throws 6011 only when the
                // first score field's own number is -1.
                if (-1 == basePayloadField) {
                    throw new IndexDataErrorException(new StringBuilder()
                            .append("SqliteSearchFieldHandler")
                            .append("handle payloads")
                            .append(", but base payload field ID is:")
                            .append(basePayloadField).toString(), 6011);
                }

                timestamps = new long[fieldCount];
                // Slot is payload field minus base: with base 20 and payload fields 20, 21, 22 the
                // timestamps land in slots 0, 1, 2. Payload field numbers must run from base to
                // base + fieldCount - 1, or the array index fails.
                for (int i = 0; i < fieldCount; ++i) {
                    int payloadField = localTimestamps.keyAt(i);
                    timestamps[payloadField - basePayloadField] = localTimestamps.valueAt(i);
                }
            }

            DocInfo docInfo = new DocInfo(id, termCount, multiIndexField.getIndexes(),
                    timestamps, basePayloadField);
            invList.append(docInfo);

            SparseIntArray fieldTermCount = termCounts.get(field);
            if (fieldTermCount == null) {
                fieldTermCount = new SparseIntArray();
                termCounts.put(field, fieldTermCount);
            }

            // get returns 0 for a new document, so repeated terms add up: counts 3 then 2 for
            // document 9 in one field store 5.
            fieldTermCount.put(id, fieldTermCount.get(id) + termCount);
            return true;
        }

        return false;
    }

    @Override
    public boolean save() {
        DatabaseManager manager = DatabaseManager.getInstance();

        Iterator<Map.Entry<ChunkRecord.IndexTermKey, InvList>> iterator = termItems.entrySet().iterator();

        if (termItems.isEmpty()) {
            DmpLog.report("SqliteSearchFieldHandler", "save empty inv list");
        }

        if (termCounts.size() == 0) {
            DmpLog.report("SqliteSearchFieldHandler", "save empty term num");
        }

        while (iterator.hasNext()) {
            // Stops at the first failed list, leaving both buffers in place for a retry.
            if (!manager.addInvertedItem(resourceId, iterator.next().getValue())) {
                return false;
            }
        }

        // The inverted lists are cleared before the counts are written.
        termItems.clear();

        for (int i = 0; i < termCounts.size(); i++) {
            // Each field's counts go out as a Brief of type 5, with one entry per document.
            Brief index = new Brief((short) termCounts.keyAt(i), 5);
            SparseIntArray counts = termCounts.valueAt(i);
            for (int j = 0; j < counts.size(); j++) {
                index.append(counts.keyAt(j), counts.valueAt(j));
            }

            if (!manager.insertBrief(resourceId, index)) {
                return false;
            }
        }

        termCounts.clear();
        return true;
    }
}

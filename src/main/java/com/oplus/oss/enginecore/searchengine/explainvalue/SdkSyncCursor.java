/*
 * Fills an SDK cursor with one row per hit of the combined result list. Each requested column name
 * in mColumnsMap (name to column index) is resolved through the index config. A brief field is
 * read through a per-field RecordCursor by doc ID, and a stored field is read from the hit's
 * metadata record. A few special names (docID, score, hitTerms, identification, group) are then
 * filled from the hit itself. fillCursor sets the extras first and must call
 * prepareBriefAndMetaData before the row loop, which relies on the maps it fills.
 */
package com.oplus.oss.enginecore.searchengine.explainvalue;

import com.oplus.oss.common.utils.PackingUtils;
import com.oplus.oss.config.IndexConfig;
import com.oplus.oss.enginecore.base.RecordCursor;
import com.oplus.oss.enginecore.base.FieldStore;
import com.oplus.oss.enginecore.exception.InternalSearchException;
import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo;
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList;
import com.oplus.oss.enginecore.searchengine.dataloader.BriefDataSource;
import com.oplus.oss.enginecore.storageengine.DatabaseManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

// used by sdk, query brief and metadata
public class SdkSyncCursor extends SyncCursor {

    /**
     * Column index mapped to the record cursor of a brief field.
     */
    private final Map<Integer, RecordCursor> mBriefMap = new HashMap<>();
    /**
     * Column index mapped to a stored-field id inside each metadata record.
     */
    private final Map<Integer, Short> mMetaFieldsIndex = new HashMap<>();
    /**
     * Metadata records read by position i in fillCursor, so the rows rely on their order matching
     * the result list.
     */
    private List<FieldStore> mMetaDatas;

    public SdkSyncCursor(SearchContext searchContext, CombinedResultList resultList, String[] where, IExtrasInfo extras) {
        super(searchContext, resultList, where, extras);
    }

    /**
     * Returns false when there are no hits. A name found as a brief field is never looked up as a
     * stored field, and names that are neither are left to the switch in fillCursor. It throws
     * when the metadata read returns null.
     */
    private boolean prepareBriefAndMetaData() {
        short indexId = (short) mSearchContext.getSyntaxRequest().getIndexID();
        if (mResultList == null || mResultList.getSize() <= 0) {
            return false;
        }

        IndexConfig indexConfig = mSearchContext.getIndexConfig();
        for (String key : mColumnsMap.keySet()) {
            int fileId = indexConfig.getBriefFieldId(key);
            if (fileId != -1) {
                mBriefMap.put(mColumnsMap.get(key),
                        DatabaseManager.getInstance().getRecord(indexId, (short) fileId));
            } else {
                fileId = indexConfig.getStoreFieldId(key);
                if (fileId == -1) {
                    continue;
                }
                mMetaFieldsIndex.put(mColumnsMap.get(key), (short) fileId);
            }
        }

        mMetaDatas = DatabaseManager.getInstance().getMetaRecordsByIds(indexId, mResultList.getDocIds());
        if (mMetaDatas == null) {
            throw new InternalSearchException("read metadata from database is null", 21);
        }

        return true;
    }

    @Override
    public void fillCursor() {
        // Extras are set before the empty check, so an empty result still carries its terms and
        // statistics.
        setExtras(mExtras.create(mSearchContext, mResultList));
        if (!prepareBriefAndMetaData()) {
            return;
        }

        for (int i = 0; i < mResultList.getSize(); ++i) {
            Object[] values = new Object[mColumnsMap.size()];
            CombineDocInfo docInfo = mResultList.getItem(i);
            // A null item ends filling for all remaining hits, not just this one.
            if (docInfo == null) {
                return;
            }
            FieldStore metaData;

            metaData = mMetaDatas.get(i);
            // A hit without metadata still adds a row, with every column null, so each earlier hit
            // keeps its own row.
            if (metaData == null) {
                addRow(values);
                continue;
            }

            for (Integer column : mBriefMap.keySet()) {
                values[column] = mBriefMap.get(column).get(docInfo.getDocId());
            }
            for (Map.Entry<Integer, Short> entry : mMetaFieldsIndex.entrySet()) {
                values[entry.getKey()] = metaData.getFieldValue(entry.getValue());
            }

            // Special names are written last, so they replace any brief or stored value at the
            // same column. "identification" is the raw metadata record, "hitTerms" packs the hit's
            // ints into bytes, and "group" is read from the first brief loader of the request.
            mColumnsMap.keySet().forEach(name -> {
                int index;

                switch (name) {
                    case "docID":
                        index = mColumnsMap.get("docID");
                        values[index] = docInfo.getDocId();
                        break;
                    case "score":
                        index = mColumnsMap.get("score");
                        values[index] = docInfo.getScore();
                        break;
                    case "hitTerms":
                        index = mColumnsMap.get("hitTerms");
                        values[index] = PackingUtils.intArrayToBytes(docInfo.getFirstBytesAsInts());
                        break;
                    case "identification":
                        index = mColumnsMap.get("identification");
                        values[index] = metaData.getRecordData();
                        break;
                    case "group":
                        BriefDataSource briefDataSource =
                                mSearchContext.getSyntaxRequest().getBriefLoaders().get(0);
                        Object res = briefDataSource.getBrief(docInfo.getDocId());
                        index = mColumnsMap.get("group");
                        values[index] = res;
                        break;
                    default:
                        break;
                }
            });

            addRow(values);
        }
    }
}

/*
 * Fills a cursor with settings search hits, adding each row by position through
 * MatrixCursor.RowBuilder rather than by column name. It loads the stored records for all result
 * docs in one call, then walks mResultList in order, keeping an index in step with that record
 * list. Each match strategy is capped at LIMIT rows. Every emitted row also gets an Intent, built
 * from its stored payloadSettings bytes and gathered into an extras Bundle that is attached to the
 * cursor at the end.
 */
package com.oplus.oss.enginecore.searchengine.explainvalue;

import android.content.Intent;
import android.database.MatrixCursor;
import android.os.Bundle;

import com.oplus.oss.common.utils.ParseUtils;
import com.oplus.oss.config.IndexConfig;
import com.oplus.oss.config.index.StoreFieldConfig;
import com.oplus.oss.enginecore.base.FieldStore;
import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo;
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList;
import com.oplus.oss.enginecore.storageengine.DatabaseManager;

import java.util.Collection;
import java.util.List;

public class SettingsSyncCursor extends SyncCursor {
    private static final String TAG = "SettingsSyncCursor";
    /**
     * Values found in a hit's field types: 1 marks a default-strategy match and 0 marks a pinyin
     * match.
     */
    private static final long DEFAULT_STRATEGY = 1L;
    private static final long PINYIN_STRATEGY = 0L;
    /**
     * Each strategy keeps its own counter, so up to 50 default rows plus 50 pinyin rows can be
     * emitted.
     */
    private static final int LIMIT = 50;

    private final short mPayloadSettingsFieldId;

    public SettingsSyncCursor(SearchContext searchContext, CombinedResultList resultList, String[] columns, IExtrasInfo extras) {
        super(searchContext, resultList, columns, extras);
        // The stored-field id of "payloadSettings" is resolved once here and reused for every
        // row's Intent lookup.
        mPayloadSettingsFieldId = (short) (mSearchContext.getIndexConfig().getStoreFieldId("payloadSettings"));
    }

    @Override
    public void fillCursor() {
        if (mResultList == null) {
            return;
        }

        // One batch lookup by index id and the result's doc ids; later code reads it with
        // resultStore.get(index).
        List<FieldStore> resultStore = DatabaseManager.getInstance()
                .getMetaRecordsByIds(mSyntaxRequest.getIndexID(), mResultList.getDocIds());
        if (resultStore == null) {
            return;
        }
        IndexConfig indexConfig = mSearchContext.getIndexConfig();
        List<StoreFieldConfig> displayFields = getDisplayField(indexConfig);
        Bundle extras = mExtras.create(mSearchContext, mResultList);
        // Advanced on every path through the loop, including skips, so it always equals the hit's
        // position in mResultList. That keeps the record and highlight payload lookups aligned.
        int index = 0;
        int pinyinResultSize = 0;
        int commonResultSize = 0;
        for (CombineDocInfo combineDocInfo : mResultList) {
            Collection<Short> fieldList = combineDocInfo.getFieldTypes();
            // at most LIMIT rows per match strategy
            if (fieldList.stream().anyMatch(s -> s == DEFAULT_STRATEGY)) {
                if (commonResultSize >= LIMIT) {
                    index++;
                    continue;
                }
                commonResultSize++;
            } else if (fieldList.stream().anyMatch(s -> s == PINYIN_STRATEGY)) {
                if (pinyinResultSize >= LIMIT) {
                    index++;
                    continue;
                }
                pinyinResultSize++;
            }
            // A missing record drops the hit without adding a row, although its strategy counter
            // has already been incremented.
            FieldStore fieldStore = resultStore.get(index);
            if (fieldStore == null) {
                index++;
                continue;
            }
            // RowBuilder.add fills the next column in turn, so the adds below must follow the
            // columns array: docID, optional score, highlight and group, then the display fields.
            MatrixCursor.RowBuilder col = newRow();
            int docId = combineDocInfo.getDocId();
            col.add(docId);
            if (mSyntaxRequest.hasInvertedRecallScorer()) {
                col.add(combineDocInfo.getScore());
            }
            if (mSyntaxRequest.hasHighlight()) {
                col.add(createHighlight(fieldStore, index));
            }
            if (mSyntaxRequest.hasGroupBy()) {
                String group = (String) fieldStore.getFieldValue((short) indexConfig.getStoreFieldId(mSyntaxRequest.getGroupBy()));
                col.add(ParseUtils.toStringOrEmpty(group));
            }
            for (int i = 0; i < displayFields.size(); i++) {
                int displayID = displayFields.get(i).getField();
                Object varColumn = fieldStore.getFieldValue((short) displayID);
                if (varColumn != null) {
                    col.add(varColumn);
                } else {
                    // A null is still added so that later values keep their column positions.
                    col.add(null);
                }
            }
            // The Intent is stored under the doc id as a string, for example doc 42 under key
            // "42".
            Intent intent = SettingsCursorUtil.assembleIntent((byte[]) fieldStore.getFieldValue(mPayloadSettingsFieldId));
            extras.putParcelable(docId + "", intent);
            index++;
        }
        setExtras(extras);
        // The search context's version is set to the number of rows actually added, which can be
        // fewer than mResultList's size after capping and skips.
        mSearchContext.setVersion(getCount());
    }
}

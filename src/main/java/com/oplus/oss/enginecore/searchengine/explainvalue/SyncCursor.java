/*
 * A MatrixCursor that turns a combined search result list into rows, one row per result position.
 * The columns come from the caller and are looked up by name through mColumnsMap. fillCursor
 * fetches the stored records for all doc ids in one batch and then, for each position, writes the
 * doc id, optional score, highlight JSON, group value and display-field values into the matching
 * columns. createHighlight merges the output of every highlighter in the request. Subclasses
 * override fillCursor but reuse createHighlight and getDisplayField.
 */
package com.oplus.oss.enginecore.searchengine.explainvalue;

import android.database.MatrixCursor;
import android.util.SparseArray;

import com.oplus.oss.config.IndexConfig;
import com.oplus.oss.config.index.StoreFieldConfig;
import com.oplus.oss.enginecore.base.FieldStore;
import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo;
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList;
import com.oplus.oss.enginecore.searchengine.syntax.SyntaxRequest;
import com.oplus.oss.enginecore.searchengine.utils.JsonUtils;
import com.oplus.oss.enginecore.storageengine.DatabaseManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 同步检索
 * 结果以cursor为数据交互模型
 */

public class SyncCursor extends MatrixCursor {

    protected SearchContext mSearchContext;
    protected CombinedResultList mResultList;
    protected SyntaxRequest mSyntaxRequest;
    protected IExtrasInfo mExtras;
    /**
     * Maps each column name to its position. For duplicate names the last position wins.
     */
    protected Map<String, Integer> mColumnsMap;

    public SyncCursor(SearchContext searchContext, CombinedResultList resultList, String[] columns, IExtrasInfo extrasInfo) {
        // Initial row capacity is the result size, or 0 when the list is null.
        super(columns, resultList == null ? 0 : resultList.getSize());
        mSearchContext = searchContext;
        mResultList = resultList;
        mSyntaxRequest = mSearchContext.getSyntaxRequest();
        mExtras = extrasInfo;
        mColumnsMap = new HashMap<>();
        for (int i = 0; i < columns.length; i++) {
            mColumnsMap.put(columns[i], i);
        }
    }

    /**
     * Rows are added only here, through the overridable fillCursor.
     */
    public void initCursor() {
        fillCursor();
    }

    /**
     * index is the result position and selects that result's long payloads. Highlighters run in
     * request order, and a later one overwrites an earlier one's keys.
     */
    public String createHighlight(FieldStore fieldStore, int index) {
        Map<String, JSONObject> mapPayload = new HashMap<>();
        SparseArray<Long>[] longPayloads = mResultList.getLongPayloads();
        for (IHighlighter highlighter : mSyntaxRequest.getHighlighters()) {
            // A null payload array gives each highlighter a null payload. No CombineDocInfo is
            // passed.
            Map<String, JSONObject> map = highlighter.highlight(mSyntaxRequest, fieldStore, longPayloads == null ? null : longPayloads[index], null);
            if (map != null) {
                mapPayload.putAll(map);
            }
        }
        return JsonUtils.toJsonObjectString(mapPayload);
    }

    public void fillCursor() {
        SyntaxRequest syntaxRequest = mSearchContext.getSyntaxRequest();
        short indexID = (short) syntaxRequest.getIndexID();
        // Looked up by the index id cast to short, in one call for all doc ids.
        List<FieldStore> resultStore = DatabaseManager.getInstance()
                .getMetaRecordsByIds(indexID, mResultList.getDocIds());
        if (resultStore == null) {
            return;
        }
        IndexConfig indexConfig = mSearchContext.getIndexConfig();
        List<StoreFieldConfig> displayFields = getDisplayField(indexConfig);
        for (int index = 0; index < mResultList.getSize(); index++) {
            // Sized to the column count. Columns that are not filled stay null in the row.
            Object[] values = new Object[mColumnsMap.size()];
            CombineDocInfo combineDocInfo = mResultList.getItem(index);
            // A null item ends filling for the remaining positions, not just for this one.
            if (combineDocInfo == null) {
                return;
            }
            FieldStore fieldStore = resultStore.get(index);
            if (fieldStore == null) {
                // A missing record still adds an all-null row, so later rows keep their positions.
                addRow(values);
                continue;
            }
            // "docID" and any of "score", "highlight" and "group" the request uses must be column
            // names. A missing name makes get return null, and the array index unboxing then
            // throws NullPointerException.
            values[mColumnsMap.get("docID")] = combineDocInfo.getDocId();
            if (syntaxRequest.hasInvertedRecallScorer()) {
                values[mColumnsMap.get("score")] = combineDocInfo.getScore();
            }
            if (syntaxRequest.hasHighlight()) {
                values[mColumnsMap.get("highlight")] = createHighlight(fieldStore, index);
            }
            if (syntaxRequest.hasGroupBy()) {
                String group = (String) fieldStore.getFieldValue((short) indexConfig.getStoreFieldId(syntaxRequest.getGroupBy()));
                values[mColumnsMap.get("group")] = group;
            }
            for (int i = 0; i < displayFields.size(); i++) {
                int displayID = displayFields.get(i).getField();
                Object varColumn = fieldStore.getFieldValue((short) displayID);
                if (varColumn != null) {
                    // Display values go to the column named by the field's name. Null values leave
                    // the column null.
                    values[mColumnsMap.get(displayFields.get(i).getFieldName())] = varColumn;
                }
            }
            addRow(values);
        }
    }

    /**
     * Returns a new list of the store fields marked for display, in config order.
     */
    public List<StoreFieldConfig> getDisplayField(IndexConfig indexConfig) {
        List<StoreFieldConfig> allFields = indexConfig.getStoreFieldConfigs();
        List<StoreFieldConfig> displayFields = new ArrayList<>();
        for (int i = 0; i < allFields.size(); i++) {
            StoreFieldConfig field = allFields.get(i);
            if (field.isDisplay()) {
                displayFields.add(field);
            }
        }
        return displayFields;
    }

}

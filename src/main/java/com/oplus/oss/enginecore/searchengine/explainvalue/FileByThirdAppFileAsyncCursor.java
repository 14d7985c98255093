/*
 * Writes cursor rows for results that mix the local "file" index with third-party app file
 * indexes. For each row it looks up the resource name of the hit's index. Rows from the "file"
 * index go through the FileAsyncCursor paths. Other rows get each third-party file column copied
 * by its store type, and their highlights come from two ThirdAppFileFileHighlighter instances for
 * "name" and "source_name". The indexType column records which path a row took.
 */
package com.oplus.oss.enginecore.searchengine.explainvalue;

import android.text.TextUtils;
import android.util.SparseArray;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.config.IndexConfig;
import com.oplus.oss.enginecore.base.FieldStore;
import com.oplus.oss.enginecore.exception.InternalSearchException;
import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo;
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList;
import com.oplus.oss.enginecore.searchengine.searchprocess.ThirdAppFileRequestBuilder;
import com.oplus.oss.enginecore.searchengine.syntax.SyntaxRequest;
import com.oplus.oss.enginecore.searchengine.utils.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * FileByThirdAppFileAsyncCursor
 *
 */
public class FileByThirdAppFileAsyncCursor extends FileAsyncCursor {
    private static final String TAG = "FileByThirdAppFileAsyncCursor";

    /**
     * Filled on the first highlight of a non-file row, with highlighters built from that row's
     * syntax request, and reused for all later rows of this cursor.
     */
    private List<IHighlighter> mThirdAppFileHighlighters = new ArrayList<>();

    /**
     * Constructor
     *
     * @param searchContext search context
     * @param resultList    search result list
     * @param columns       the colum name that requires returned
     * @param extras        extras info
     */
    public FileByThirdAppFileAsyncCursor(SearchContext searchContext, CombinedResultList resultList, String[] columns,
        IExtrasInfo extras) {
        super(searchContext, resultList, columns, extras);
    }

    // Writes a field value into its column according to the field type
    private boolean insertCommonData(int requiredPos, short fieldType, Object fieldValue, String storeFieldName) {
        DmpLog.debug(TAG, "requiredPos = " + requiredPos + " , storeFieldName = " + storeFieldName + " , type = "
            + fieldType + " , value = " + fieldValue);
        boolean bRet;
        switch (fieldType) {
            case 0:
            case 2:
                bRet = mWindow.putString((String) fieldValue, requiredPos, getColumnNum(storeFieldName));
                break;
            case 3:
                bRet = mWindow.putLong((Byte) fieldValue, requiredPos, getColumnNum(storeFieldName));
                break;
            case 4:
                bRet = mWindow.putLong((Short) fieldValue, requiredPos, getColumnNum(storeFieldName));
                break;
            case 5:
                bRet = mWindow.putLong((Integer) fieldValue, requiredPos, getColumnNum(storeFieldName));
                break;
            case 6:
                bRet = mWindow.putLong((Long) fieldValue, requiredPos, getColumnNum(storeFieldName));
                break;
            case 7:
            case 8:
                bRet = mWindow.putDouble((Double) fieldValue, requiredPos, getColumnNum(storeFieldName));
                break;
            case 9:
                bRet = mWindow.putBlob((byte[]) fieldValue, requiredPos, getColumnNum(storeFieldName));
                break;
            default:
                throw new InternalSearchException("The current type is not supported", 33);
        }
        return bRet;
    }

    @Override
    public String createHighlight(CombineDocInfo docInfo, FieldStore fieldStore, int requiredPos) {
        // The hit's secondary rank picks its own index config, so each row is judged by the index
        // it came from.
        IndexConfig indexConfig = ConfigManager.getInstance().getIndexConfig(docInfo.getSecondaryRank());
        String indexName = indexConfig.getResource();
        boolean isLocalFileIndex = TextUtils.equals(indexName, "file");
        if (isLocalFileIndex) {
            DmpLog.debug(TAG, "resource name = " + indexName);
            // Local file rows use the parent's highlight, which takes no doc info.
            return super.createHighlight(fieldStore, requiredPos);
        } else {
            SyntaxRequest syntaxRequest = mSearchContext.getSyntaxRequestAt(docInfo.getSecondaryRank());
            Map<String, JSONObject> highlightsJSONObj = new HashMap<>();
            SparseArray<Long>[] longData = mResultList.getLongPayloads();
            // Long payloads are indexed by result position: the window's start plus its row. Null is
            // passed on when the result list has none.
            SparseArray<Long> sparseArray = (longData != null)
                    ? longData[mWindow.getStartPosition() + requiredPos] : null;
            // The list is empty only on first use, so both highlighters are created once per
            // cursor.
            if (mThirdAppFileHighlighters.isEmpty()) {
                DmpLog.debug(TAG, "fill highlighter");
                ThirdAppFileFileHighlighter displayHighlighter =
                    new ThirdAppFileFileHighlighter(syntaxRequest, "name");
                ThirdAppFileFileHighlighter searchHighlighter = new ThirdAppFileFileHighlighter(syntaxRequest,
                    "source_name");
                mThirdAppFileHighlighters.add(displayHighlighter);
                mThirdAppFileHighlighters.add(searchHighlighter);
            }
            // Results of both highlighters go into one map; if they yield the same key after
            // toCustomHighlightMap, the later one, for "source_name", overwrites the first.
            for (IHighlighter highlighter : mThirdAppFileHighlighters) {
                Map<String, JSONObject> filedHighlight =
                    highlighter.highlight(syntaxRequest, fieldStore, sparseArray, docInfo);
                if (filedHighlight != null) {
                    highlightsJSONObj.putAll(toCustomHighlightMap(filedHighlight));
                }
            }
            // If neither highlighter returns anything, the map stays empty and is still turned
            // into a JSON string.
            return JsonUtils.toJsonObjectString(highlightsJSONObj);
        }
    }

    @Override
    public boolean putDisplayFieldColumns(int indexType, int requiredPos, FieldStore fieldStore) {
        IndexConfig indexConfig = ConfigManager.getInstance().getIndexConfig(indexType);
        String indexName = indexConfig.getResource();
        boolean isLocalFileIndex = TextUtils.equals(indexName, "file");
        // 0 marks a local file row and -1 a third-party row; if this cell cannot be written, the
        // row is given up before any display field is written.
        if (!mWindow.putLong(isLocalFileIndex ? 0L : -1L,
            requiredPos, getColumnNum("indexType"))) {
            DmpLog.debug(TAG, "insert index type failed");
            return false;
        }
        DmpLog.debug(TAG, "is local file index : " + isLocalFileIndex);
        if (isLocalFileIndex) {
            // Local rows go to the parent's two-argument overload, which does not use the index
            // type.
            return super.putDisplayFieldColumns(requiredPos, fieldStore);
        }
        for (int i = 0; i < ThirdAppFileRequestBuilder.THIRD_APP_FILE_COLUMN_NAMES.size(); i++) {
            String storeFieldName = ThirdAppFileRequestBuilder.THIRD_APP_FILE_COLUMN_NAMES.get(i);
            // The field id and type come from the hit's own index config, not the search
            // context's.
            short storeFieldId = (short) indexConfig.getStoreFieldId(storeFieldName);
            short fieldType = (short) indexConfig.getFieldConfig(storeFieldId).getFieldType();
            Object fieldValue = fieldStore.getFieldValue(storeFieldId);
            // A null value leaves that cell unwritten without failing the row.
            if (fieldValue == null) {
                DmpLog.debug(TAG, "storeFieldName = " + storeFieldName + " , value is null");
                continue;
            }
            // The first failed put stops the row and returns false; cells written before it stay
            // written.
            if (!insertCommonData(requiredPos, fieldType, fieldValue, storeFieldName)) {
                return false;
            }
        }
        return true;
    }
}

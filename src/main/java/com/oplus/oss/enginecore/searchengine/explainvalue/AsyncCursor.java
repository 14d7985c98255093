/*
 * Serves a paged search result list as an Android windowed cursor, loading each row's stored
 * record only when the cursor moves outside the rows already in its window. onMove checks whether
 * the target position is inside the window and, if not, calls fillWindow(int). That call picks a
 * start row and hands it to fillWindow(int, int), which reads each doc's record from
 * DatabaseManager and writes it with putDataToWindow. Each row gets the docID column, then the
 * optional recallType, score, highlight and group columns, then every display field. The first
 * fill fixes mCursorWindowCapacity, which later fills use to place the window. A missing record
 * sets mDataInvalid, which onMove turns into a single onChange(true) notification and a PageCache
 * reset.
 */
package com.oplus.oss.enginecore.searchengine.explainvalue;

import android.database.AbstractWindowedCursor;
import android.database.CursorWindow;
import android.util.SparseArray;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.InstanceCache;
import com.oplus.oss.common.utils.ParseUtils;
import com.oplus.oss.config.IndexConfig;
import com.oplus.oss.config.index.StoreFieldConfig;
import com.oplus.oss.enginecore.base.FieldStore;
import com.oplus.oss.enginecore.exception.AssembleCursorException;
import com.oplus.oss.enginecore.exception.InternalSearchException;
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
 * async load body data
 * This Cursor supports partial filling. If the length of the first acquired data is less than the number of returns
 * required by the user, it will not be loaded. Instead, it will be loaded asynchronously based on the position of
 * cursor.move, There will be no return until the latter is filled
 *
 */
public class AsyncCursor extends AbstractWindowedCursor {
    /**
     * invalid docId flag
     */
    public static final int INVALID_DOC_ID = -1;
    private static final int NO_COUNT = -1;
    /**
     * Divides the window capacity so that about a third of the refilled rows come before the
     * requested position and the rest from it onward.
     */
    private static final int WINDOW_CACHE_SPLIT_POINT = 3;
    private static final String TAG = "AsyncCursor";
    protected SearchContext mSearchContext;                     //搜索请求的各种上下文值
    protected String[] mColumns;                                //cursor列名
    protected Map<String, Integer> mColumnsMap;                 //存放cursor列名顺序的map
    protected IExtrasInfo mExtras;                              //存放除doc数据外的其他信息
    protected boolean mDataInvalid;                             //当前数据是否有效
    protected CombinedResultList mResultList;                   //内存排序之后的结果集，包含当页的所有doc信息
    protected List<StoreFieldConfig> mDisplayField;             //显示字段
    protected int mIndexId;                                     //索引ID，用以定位某个索引使用
    /**
     * Stays -1 until the first fill; fillWindow(int) then sets it to the row count that fill left
     * in the window.
     */
    protected int mCursorWindowCapacity;                        //cursorWindow一次能装doc的数量，如果第一次fillWindow的count小于用户实际需求的size，那么此处可能小于PageSize,否则等于PageSize
    protected SyntaxRequest mSyntaxRequest;                     //请求常用项
    /**
     * Makes sure the invalid-data notification and PageCache reset happen at most once per cursor.
     */
    protected boolean mSendNotified;                            //是否已复位PageCache
    /**
     * The columns must include "docID" and every column name later looked up through getColumnNum;
     * an absent name makes getColumnNum unbox null and throw NullPointerException.
     */
    public AsyncCursor(SearchContext searchContext, CombinedResultList resultList, String[] columns, IExtrasInfo mExtras) {
        mDataInvalid = false;
        mSendNotified = false;
        this.mSearchContext = searchContext;
        this.mSyntaxRequest = searchContext.getSyntaxRequest();
        this.mResultList = resultList;

        this.mColumns = columns;
        mColumnsMap = new HashMap<>();

        this.mExtras = mExtras;

        mCursorWindowCapacity = -1;

        // Maps each column name to its index; if a name appears twice, the later index wins.
        for (int i = 0; i < columns.length; i++) {
            mColumnsMap.put(mColumns[i], i);
        }

        CursorWindow window = new CursorWindow("AsyncCursor");

        window.setNumColumns(columns.length);

        setWindow(window);

        // Display fields are computed once here, so index config changes after construction do not
        // affect this cursor.
        mDisplayField = getDisplayField(mSearchContext.getIndexConfig());

        mIndexId = mSearchContext.getSyntaxRequest().getIndexID();

        /**
         * 初始化extra信息
         */
        setExtras(this.mExtras.create(searchContext, resultList));
    }

    /**
     * 获取cursor window从哪个位置开始填充数据，实现支持向前和向后滑动的效果
     *
     * @param requestedPosition 
     * @return 
     */
    private int cursorPickFillWindowStartPosition(int requestedPosition) {
        // With capacity 90 and requested position 150 the window starts at 150 - 30 = 120; with
        // requested position 10 the result -20 is clamped to 0.
        return Math.max(requestedPosition - (mCursorWindowCapacity / WINDOW_CACHE_SPLIT_POINT), 0);
    }

    /**
     * 获取显示字段，仅获取那些显示为true的字段
     */
    private List<StoreFieldConfig> getDisplayField(IndexConfig indexConfig) {
        // Keeps the config's order, so display columns are filled in the same order as the store
        // field configs.
        List<StoreFieldConfig> storeFields = indexConfig.getStoreFieldConfigs();

        List<StoreFieldConfig> displayField = new ArrayList<>();

        for (int i = 0; i < storeFields.size(); i++) {
            StoreFieldConfig storeField = storeFields.get(i);
            // 判断当前字段是否需要显示在cursor中
            if (storeField.isDisplay()) {
                displayField.add(storeField);
            }
        }
        return displayField;
    }

    /**
     * To fill the cursorWindow, the user no longer needs to adjust and limit the length according to the pageSize when
     * calling it. At the same time, considering that the cursorWindow may get different lengths of data for the first
     * time when calling it, cursorWindow locks the capacity through mCursorWindowCapacity, Save the length obtained for
     * the first time, and use this value for subsequent data filling.
     *
     * @param newPosition the first record to search cursorWindow from
     * 
     * @return true: fill window successfully, flase: fail
     */
    public boolean fillWindow(int newPosition) {
        int requiredPos = newPosition;

        // Every refill starts from an empty window with the column count restored; rows from the
        // previous window are not kept.
        clearOrCreateWindow(mSearchContext.getSourceName());

        int startPos = 0;

        DmpLog.debug(TAG, "fill window , newPosition , requiredPos = " + requiredPos);
        
        // The first fill, and any fill back to position 0, loads from row 0 and records how many
        // rows fit. For example, a window that takes 200 of 500 results sets the capacity to 200.
        if ((mCursorWindowCapacity == -1) || (requiredPos == 0)) {
            DmpLog.debug(TAG, "fill window , mCursorWindowCapacity = " + mCursorWindowCapacity);
            startPos = 0;
            boolean putDataSuccess = fillWindow(startPos, requiredPos);
            if (putDataSuccess) {
                // fillWindow(int, int) may clear and restart partway, so this counts only the rows
                // of the final window segment.
                int loadedCount = mWindow.getNumRows();
                mCursorWindowCapacity = loadedCount;
            } else {
                return false;
            }
        } else {
            DmpLog.debug(TAG, "we cache 1/3 before requiredPos, 2/3 after requiredPos");
            // Later fills place the window around the requested row using the capacity locked in
            // by the first fill.
            startPos = cursorPickFillWindowStartPosition(requiredPos);
            boolean putDataSuccess = fillWindow(startPos, requiredPos);
            if (!putDataSuccess) {
                return false;
            }
        }
        return true;
    }

    /**
     * Extension point that also receives the doc info; this class ignores it and builds the
     * highlight from the record and window row alone.
     */
    public String createHighlight(CombineDocInfo combineDocInfo, FieldStore metaData,
        int cursorRow) {

        return createHighlight(metaData, cursorRow);
    }

    /**
     * 将一条doc的metaData填入到cursorWindow中
     *
     * @param cursorRow 当前行（doc）
     * @param metaData 当前行对应的metaData
     * @return 是否填入成功
     *
     * */
    public boolean putDataToWindow(int cursorRow, FieldStore metaData, CombineDocInfo combineDocInfo,
                                      boolean useDocId) {

        // When the record came from the snapshot fallback, useDocId is false and the docID column
        // gets -1 in place of the real id.
        int realDocId = useDocId ? combineDocInfo.getDocId() : INVALID_DOC_ID;

        boolean typeDataPutSuccess = mWindow.putLong(realDocId, cursorRow, getColumnNum("docID"));

        // The && chain skips every later write once one put fails, so the first failure decides
        // the result.
        boolean putDataSuccess = typeDataPutSuccess && putCustomColumns(cursorRow, metaData, combineDocInfo);

        // 只有语法中带有正排打分器的才需要返回打分信息
        if (putDataSuccess && mSyntaxRequest.hasInvertedRecallScorer()) {
            double score = combineDocInfo.getScore();
            putDataSuccess = putDataSuccess && mWindow.putDouble(score, cursorRow, getColumnNum("score"));
        }

        if (putDataSuccess && mSyntaxRequest.hasHighlight()) {
            String highlight = createHighlight(combineDocInfo, metaData, cursorRow);
            
            DmpLog.debug(TAG, "highlight = " + highlight);
            putDataSuccess = putDataSuccess &&
                    mWindow.putString(highlight, cursorRow, getColumnNum("highlight"));
        }
        // Resolves the group-by field name to its store field id and writes that field's value as
        // text, or an empty string when it is null.
        if (putDataSuccess && mSyntaxRequest.hasGroupBy()) { // group字段中存储的是group == xxx中的xxx的字段值
            String groupVal = mSyntaxRequest.getGroupBy();
            Object groupValue = metaData.getFieldValue((short) mSearchContext.getIndexConfig().getStoreFieldId(groupVal));
            putDataSuccess = putDataSuccess && mWindow.putString(ParseUtils.toStringOrEmpty(groupValue), cursorRow, getColumnNum("group"));
        }

        if (!putDataSuccess) {
            return false;
        }

        // Passes the secondary rank as the tenant id; the two-argument overload it reaches ignores
        // it.
        return putDisplayFieldColumns(combineDocInfo.getSecondaryRank(), cursorRow, metaData);
    }

    /**
     * Fills from startRowCountInResultList and keeps going until the results run out or the window
     * is full. A full window stops the fill only if it already covers stopRowIndex; otherwise it
     * is cleared and restarted after the loaded rows. Example: start 0, stop 250, room for 100
     * rows gives restarts at 100 and 200, then a break at 300, leaving rows 200 to 299.
     */
    public boolean fillWindow(int startRowCountInResultList, int stopRowIndex) {
        int addedRowCount = 0; // cursorWindow中添加了多少行数据（doc）

        DmpLog.debug(TAG, "fill window , startPos = " + startRowCountInResultList + ", requiredPos = " + stopRowIndex);
        // The start position must be set before any row is written, because createHighlight reads
        // it to find each row's absolute index.
        mWindow.setStartPosition(startRowCountInResultList);

        // Loading does not stop at stopRowIndex; when the window has room, every remaining result
        // is loaded.
        for (int startRowInWindow = startRowCountInResultList; startRowInWindow < mResultList.getSize(); startRowInWindow++) {
            // cursorWindow中添加了一行数据，如果allocRow执行失败表示cursorWindow表满了
            boolean cursorWindowNotFull = mWindow.allocRow();
            if (!cursorWindowNotFull) {
                DmpLog.debug(TAG, "allocRow failed , startRowsInResultList ="
                        + startRowCountInResultList + ", requiredPos = " + stopRowIndex
                        + ", addedRows = " + addedRowCount);
                if ((startRowCountInResultList <= stopRowIndex)
                        && (startRowCountInResultList + addedRowCount > stopRowIndex)) {
                    // 用户需要的数据已在window中，不清除已有数据
                    break;
                }
                mWindow.clear(); // 全满，清掉已有的数据，准备加载新数据
                mWindow.setNumColumns(mColumns.length);
                startRowCountInResultList = startRowCountInResultList + addedRowCount; // 下一次加载需要跳过已
                // 经加载的数据
                mWindow.setStartPosition(startRowCountInResultList);
                DmpLog.debug(TAG, "window clear , startRowsInResultList =" + startRowCountInResultList);
                addedRowCount = 0;
                // Undoes the loop increment so the row whose allocation failed is retried in the
                // cleared window.
                startRowInWindow--;
                continue;
            }
            // Counted before the row is written, so the row's index inside the window is
            // addedRowCount - 1.
            addedRowCount++;

            CombineDocInfo combineDocInfo = mResultList.getItem(startRowInWindow);

            if (combineDocInfo == null) {
                String errorMsg = "the " + stopRowIndex + "-th docInfo is null in resultList";
                DmpLog.error(TAG, errorMsg);
                throw new AssembleCursorException(errorMsg, 31);
            }

            int docId = combineDocInfo.getDocId();
            // The secondary rank is used as the tenant id for the record lookup.
            int tenantId = combineDocInfo.getSecondaryRank();

            FieldStore metaData = DatabaseManager.getInstance().getMetaRecord(tenantId, docId);
            boolean checkDocId = true;
            // Only snapshot requests fall back to a lookup by offset; such rows then get -1 as
            // their docID.
            if (null == metaData && mSearchContext.getSyntaxRequest().isUseSnapshot()) {
                DmpLog.debug(TAG, "metaData == null and use snapshot");
                metaData = DatabaseManager.getInstance().getMetaRecordByOffset(tenantId, docId);
                checkDocId = false;
            }

            if (null == metaData) {
                // 取不到metaData，当前数据无效
                mDataInvalid = true;
                String errorMsg = "the " + stopRowIndex + "-th metaData is null in resultList, docID is " + docId;
                DmpLog.error(TAG, errorMsg);
                throw new AssembleCursorException(errorMsg, 31);
            }

            boolean putDataSuccess = putDataToWindow(addedRowCount - 1, metaData, combineDocInfo, checkDocId);

            // A failed write returns at once, leaving the window only partly filled for this pass.
            if (!putDataSuccess) {
                DmpLog.error(TAG, "put data to window fail!");
                return false;
            }

        }
        // 设置window第一行在结果集中对应的位置
        mWindow.setStartPosition(startRowCountInResultList);
        DmpLog.debug(TAG, "fill window complete , addedRows = " + addedRowCount);

        return true;
    }

    public String createHighlight(FieldStore metaData, int cursorRow) {

            Map<String, JSONObject> highlightMap = new HashMap<>();
            // Payloads are indexed by absolute result position, which is the window's start
            // position plus the window row.
            SparseArray<Long>[] longPayloads = mResultList.getLongPayloads();
            SparseArray<Long> recallTypes = longPayloads == null ? null
                    : longPayloads[mWindow.getStartPosition() + cursorRow];
           
            // Results from all highlighters are merged into one map; a key returned by a later
            // highlighter overwrites the same key from an earlier one.
            for (IHighlighter highlighter : mSyntaxRequest.getHighlighters()) {
                Map<String, JSONObject> highlight = highlighter
                        .highlight(mSyntaxRequest, metaData, recallTypes, null);
                if (highlight != null) {
                    Map transformDetailMap = toCustomHighlightMap(highlight);
                    highlightMap.putAll(transformDetailMap);
                }
            }

            // The merged map is written out as one JSON object string for the highlight column.
            return JsonUtils.toJsonObjectString(highlightMap);
    }

    public boolean putCustomColumns(int cursorRow, FieldStore metaData, CombineDocInfo combineDocInfo) {
        // When recall types are not requested nothing is written and the check passes; otherwise
        // the first entry of the doc's field types goes into recallType.
        return !mSyntaxRequest.needRecallType() ||
                mWindow.putLong(combineDocInfo.getFieldTypes().get(0), cursorRow, getColumnNum("recallType"));

    }

    public Map<String, JSONObject> toCustomHighlightMap(Map<String, JSONObject> highlightMap) {
        // Identity hook that subclasses may override to reshape each highlighter's result before
        // merging.
        return highlightMap;
    }

    /**
     * 将metaData中显示的字段填入到cursor中
     *
     * @param tenantId 租户id
     * @param cursorRow 当前fill的行
     * @param metaData 当前数据中保存的metaData
     * @return 是否填入成功
     */
    public boolean putDisplayFieldColumns(int tenantId, int cursorRow, FieldStore metaData) {
        // The tenant id is accepted but not used.
        return putDisplayFieldColumns(cursorRow, metaData);
    }

    /**
     * 将metaData中显示的字段填入到cursor中
     *
     * @param cursorRow 当前fill的行
     * @param metaData 当前数据中保存的metaData
     * @return 是否填入成功
     */
    public boolean putDisplayFieldColumns(int cursorRow, FieldStore metaData) {
        for (int i = 0; i < mDisplayField.size(); i++) {
            StoreFieldConfig storeField = mDisplayField.get(i);
            short fieldId = (short) storeField.getField();
            short fieldType = (short) storeField.getFieldType();
            Object value = metaData.getFieldValue(fieldId);
            // A null value leaves the cell unset, so the cursor reads it as null for that row.
            if (value == null) {
                // cursor默认写入时有类型要求，所以当该字段的返回值为空时（一般场景就是不存在，比如当前请求只需要返回某几个字段时），跳过
                continue;
            }
            boolean fillSuccess = false;
            // The field type code decides the cast and the write method. Codes 0 and 2 are written
            // as strings; 3, 4, 5 and 6 as longs from Byte, Short, Integer and Long; 7 and 8 as
            // doubles; 9 as a blob. A value whose class does not match its code throws
            // ClassCastException.
            switch (fieldType) {
                case 0:
                case 2:
                    fillSuccess =
                        mWindow.putString((String) value, cursorRow, getColumnNum(storeField.getFieldName()));
                    break;
                case 3:
                    fillSuccess =
                        mWindow.putLong(((Byte) value).byteValue(), cursorRow, getColumnNum(storeField.getFieldName()));
                    break;
                case 4:
                    fillSuccess =
                        mWindow.putLong(((Short) value), cursorRow, getColumnNum(storeField.getFieldName()));
                    break;
                case 5:
                    fillSuccess =
                        mWindow.putLong(
                            ((Integer) value).intValue(),
                            cursorRow,
                            getColumnNum(storeField.getFieldName()));
                    break;
                case 6:
                    fillSuccess = mWindow.putLong((Long) value, cursorRow, getColumnNum(storeField.getFieldName()));
                    break;
                case 7:
                case 8:
                    fillSuccess =
                        mWindow.putDouble((Double) value, cursorRow, getColumnNum(storeField.getFieldName()));
                    break;
                case 9:
                    fillSuccess =
                        mWindow.putBlob((byte[]) value, cursorRow, getColumnNum(storeField.getFieldName()));
                    break;
                default:
                    // Any other type code aborts the fill with error code 33.
                    throw new InternalSearchException("The current type is not supported",
                            33);
            }
            if (!fillSuccess) {
                return false;
            }
        }
        return true;
    }

    /**
     * 清楚window中的DB data数据
     * 
     * @param suggestedName Name for the window, used for debugging purposes
     *            (may be null). This parameter is ignored in the current
     *            implementation.
     */
    @Override
    public void clearOrCreateWindow(String suggestedName) {
        if (this.mWindow == null) {
            this.mWindow = new CursorWindow(TAG);
        } else {
            this.mWindow.clear();
        }
        // CursorWindow.clear resets the column count to zero, so it has to be set again before
        // rows are allocated.
        this.mWindow.setNumColumns(mColumns.length);
    }

    @Override
    public String[] getColumnNames() {
        return mColumns;
    }

    /**
     * 获取字段对应的column编号
     *
     * @param column 字段名称
     * @return column对应的编号
     */
    public int getColumnNum(String column) {
        // An unknown column name returns null from the map, and unboxing it throws
        // NullPointerException.
        return mColumnsMap.get(column);
    }

    /**
     * 返回cursor的count数，resultList为空时返回0
     *
     * @return 将resultList的长度返回
     */
    @Override
    public int getCount() {
        // The count is the full result list size, not the number of rows currently in the window.
        return mResultList == null ? 0 : mResultList.getSize();
    }

    /**
     * According to the target location and current location, judge whether to load data
     *
     * @param oldPosition Current position
     * @param newPosition Target position
     * 
     * @return true fill data successfully
     */
    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        // A missing window is treated as empty at position 0, which always forces a fill.
        int startPos = mWindow == null ? 0 : mWindow.getStartPosition();

        int rowCount = mWindow == null ? 0 : mWindow.getNumRows();

        DmpLog.debug(TAG, "on move , oldPosition = " + oldPosition + " , mWindow be not null =  "
            + (mWindow != null) + " , newPosition " + newPosition + " , startPosition " + startPos + " , numRows "
            + rowCount);

        // Only a position outside [startPos, startPos + rowCount) triggers a reload; moves inside
        // the window reuse its rows.
        if (mWindow == null || newPosition < startPos || newPosition >= (startPos + rowCount)) {
            // 如果需要的数据不在当前缓存中，那么加载当前数据
            DmpLog.debug(TAG, "need fill window");
            boolean putDataSuccess = false;
            try {
                putDataSuccess = fillWindow(newPosition);
            } finally {
                // Runs even when fillWindow throws on a missing record, so observers are notified
                // before the exception propagates.
                if (mDataInvalid && !mSendNotified) {
                    // 如果数据无效，那么通知前端对应数据失效
                    DmpLog.debug(TAG, "data invalid notified");

                    // Notifies observers that the data changed, then resets the cached page for
                    // this search context so the next query does not reuse it.
                    onChange(true);
                    mSendNotified = true;
                    try {
                        // 重置pageCache以使其下次重新获取数据
                        InstanceCache.getInstance(PageCache.class).clearCache(mSearchContext);
                    } catch (InstantiationException | IllegalAccessException e) {
                        // A failure to get the PageCache instance is rethrown as an internal
                        // search error with code 33.
                        throw new InternalSearchException("get pageCache error", 33);
                    }
                }
            }
            DmpLog.debug(TAG, "fill data , putDataSuccess = " + putDataSuccess);
            return putDataSuccess;
        }
        DmpLog.debug(TAG, "move success");
        return true;
    }
}

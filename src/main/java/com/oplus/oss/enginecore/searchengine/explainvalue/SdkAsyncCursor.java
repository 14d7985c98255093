/*
 * Exposes a search result list as an Android windowed cursor, filling CursorWindow rows on demand
 * from the result list, preloaded brief fields, cached stored metadata and optional highlight
 * text. The constructor first rewrites collection-custom-rule hits as hits of a target recall
 * strategy and moves them to the front. It then splits the requested columns into brief, metadata
 * and directly computed public columns, loads metadata for up to MAX_CACHE_METAINFO_SIZE documents
 * and fills the first window. Later moves refill the window around the requested position, and the
 * metadata cache is reloaded whenever a row falls outside it.
 */
package com.oplus.oss.enginecore.searchengine.explainvalue;

import android.database.AbstractWindowedCursor;
import android.database.CursorWindow;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.oplus.oss.bussiness.thumbnail.ThumbnailWorker;
import com.oplus.oss.common.GsonHelper;
import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.MarkdownUtils;
import com.oplus.oss.common.utils.PackingUtils;
import com.oplus.oss.common.utils.TimeUtils;
import com.oplus.oss.config.IndexConfig;
import com.oplus.oss.config.index.BriefFieldConfig;
import com.oplus.oss.config.index.StoreFieldConfig;
import com.oplus.oss.enginecore.base.FieldStore;
import com.oplus.oss.enginecore.base.RecordCursor;
import com.oplus.oss.enginecore.exception.InternalSearchException;
import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo;
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList;
import com.oplus.oss.enginecore.searchengine.recallstrategy.BaseRecallStrategy;
import com.oplus.oss.enginecore.searchengine.recallstrategy.CollectionCustomRuleRecallStrategy;
import com.oplus.oss.enginecore.searchengine.recallstrategy.DefaultRecallStrategy;
import com.oplus.oss.enginecore.searchengine.recallstrategy.VectorRecallExtend;
import com.oplus.oss.enginecore.searchengine.syntax.SyntaxRequest;
import com.oplus.oss.enginecore.searchengine.utils.JsonUtils;
import com.oplus.oss.enginecore.storageengine.adapter.ThumbnailTableAdapter;
import com.oplus.oss.enginecore.storageengine.item.PreloadInOrderBrief;
import com.oplus.oss.enginecore.storageengine.DatabaseManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkAsyncCursor extends AbstractWindowedCursor {
    private static final String TAG = "SdkAsyncCursor";
    private static final int NO_COUNT = -1;
    /**
     * Upper bound on how many metadata records mMetaDatas holds at once, both at construction and
     * in each refill.
     */
    public static final int MAX_CACHE_METAINFO_SIZE = 200000;
    private static final int WINDOW_CACHE_SPLIT_POINT = 3; // window capacity / 3
    private static final short INVALID_RECALL_TYPE = -1;

    protected String[] mColumns;
    protected CombinedResultList mResultList;
    protected SearchContext mSearchContext;
    /**
     * Preloaded brief readers keyed by the original column index, so each value is written
     * straight to its own column.
     */
    private final SparseArray<RecordCursor> mBriefArray = new SparseArray<>();
    /**
     * Brief field type per original column index, passed to putObjectToRow to pick the window
     * storage type.
     */
    private final SparseIntArray mBriefType = new SparseIntArray();

    // meta data
    protected List<FieldStore> mMetaDatas;

    /**
     * Maps an original column index to the stored field id read from each FieldStore.
     */
    private final SparseIntArray mMetaFieldsIndex = new SparseIntArray();
    /**
     * Stored field names per column index, compared only for the AI memory index's special fields.
     */
    private final SparseArray<String> mMetaFieldNamesIndex = new SparseArray<>();
    private final SparseIntArray mMetaFieldsType = new SparseIntArray();
    /**
     * Window column index of "identification", read from mColumnsMap before the brief and metadata
     * steps remove any entries.
     */
    protected int mIdentificationIndex;
    /**
     * Result-list position of mMetaDatas.get(0); a row r is cached when mCacheStartPos <= r <
     * mCacheStartPos + mMetaDatas.size().
     */
    protected int mCacheStartPos = 0;
    protected int mResId;
    protected String mResName;

    protected String mCallPackage;

    protected SyntaxRequest mSyntaxRequest;
    /**
     * Column name to original index. It shrinks as brief and metadata columns are removed, so it
     * ends up holding only the columns putPublicData fills.
     */
    protected Map<String, Integer> mColumnsMap;

    protected String[] mBriefColumns;
    protected String[] mMetaDataColumns;
    /**
     * Rows one window held when it last overflowed; NO_COUNT until the first full fill measures
     * it.
     */
    protected int mCursorWindowCapacity;


    protected IExtrasInfo mExtras;

    /**
     * Stays INVALID_RECALL_TYPE unless "identification" has a store field config, in which case
     * putPublicData skips that column.
     */
    protected int mIdentificationType = INVALID_RECALL_TYPE;
    // highlight field

    private int mHighlightColumnId = -1;

    /**
     * For every column with a brief field config, opens that field's record cursor and wraps it to
     * preload values for the current result docIds. Returns false as soon as one cursor is
     * missing, leaving mBriefColumns unset. Needs mResultList already merged, because the preload
     * uses its docIds.
     */
    private boolean buildBriefDataWithIndex(SearchContext searchContext) {
        long start = System.currentTimeMillis();

        IndexConfig indexConfig = searchContext.getIndexConfig();
        int resId = searchContext.getSyntaxRequest().getIndexID();
        List<String> briefColumns = new ArrayList<>();
        Set<String> toRemoveBriefColumn = new HashSet<>();
        for (String column : mColumnsMap.keySet()) {
            BriefFieldConfig briefFieldConfig = indexConfig.getBriefFieldConfig(column);
            if (Objects.isNull(briefFieldConfig)) {
                continue;
            }
            int briefFieldIdx = mColumnsMap.get(column);
            briefColumns.add(column);
            mBriefType.put(briefFieldIdx, briefFieldConfig.getFieldType());
            RecordCursor briefCursor = DatabaseManager.getInstance()
                    .getRecord(resId, (short) briefFieldConfig.getField());
            if (briefCursor == null) {
                DmpLog.error(TAG, "get brief field [" + column + "]is null!");
                return false;
            }
            PreloadInOrderBrief briefData = new PreloadInOrderBrief(briefCursor, mResultList.getDocIds());
            mBriefArray.put(briefFieldIdx, briefData);
            toRemoveBriefColumn.add(column);

        }

        // Removal happens after the loop because the loop iterates mColumnsMap.keySet(), which
        // must not be changed during iteration.
        for (String briefColumn : toRemoveBriefColumn) {
            mColumnsMap.remove(briefColumn);
        }

        mBriefColumns = briefColumns.toArray(new String[0]);
        DmpLog.info(TAG, "get full brief from database cost = [" + (System.currentTimeMillis() - start) + "] ms");

        return true;
    }

    /**
     * Records field id, name and type for each column with a store field config. These columns are
     * then removed from mColumnsMap. "identification" is listed in mMetaDataColumns so it gets
     * fetched, but it stays in the map because putPublicData writes it through
     * handleIdentificationField.
     */
    private void buildMetaFieldsIndex(SearchContext searchContext) {
        IndexConfig indexConfig = searchContext.getIndexConfig();
        List<String> metaDataNames = new ArrayList<>();
        Set<String> toRemoveMetaColumn = new HashSet<>();
        for (String column : mColumnsMap.keySet()) {
            StoreFieldConfig storeFieldConfig = indexConfig.getStoreFieldConfig(column);
            if (Objects.isNull(storeFieldConfig)) {
                continue;
            }

            if ("identification".equals(column)) {
                mIdentificationType = storeFieldConfig.getFieldType();
                metaDataNames.add(column);
                continue;
            }

            int columnIndex = mColumnsMap.get(column);

            metaDataNames.add(column);
            mMetaFieldsIndex.put(columnIndex, storeFieldConfig.getField());
            mMetaFieldNamesIndex.put(columnIndex, storeFieldConfig.getFieldName());
            mMetaFieldsType.put(columnIndex, storeFieldConfig.getFieldType());
            toRemoveMetaColumn.add(column);
        }

        for (String metaColumn : toRemoveMetaColumn) {
            mColumnsMap.remove(metaColumn);
        }

        mMetaDataColumns = metaDataNames.toArray(new String[0]);
    }

    /**
     * Builds a permutation that lists the merged indices first, in their given order, followed by
     * every other index in ascending order. Example: merged [2, 5] with length 6 gives [2, 5, 0,
     * 1, 3, 4].
     */
    private int[] buildReorderIndices(List<Integer> mergedRecallList, int arrayLength) {
        java.util.Set<Integer> originalSet = new java.util.HashSet<>(mergedRecallList);
        List<Integer> remainingIndices = new ArrayList<>();

        for (int i = 0; i < arrayLength; i++) {
            if (!originalSet.contains(i)) {
                remainingIndices.add(i);
            }
        }

        ArrayList<Integer> permutationList = new ArrayList<>();
        permutationList.addAll(mergedRecallList);
        permutationList.addAll(remainingIndices);
        return permutationList.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Normalises mMetaDatas after a fetch. Nothing happens for empty docIds, and a null list
     * becomes an empty one. When some entries are null, the non-null entries replace the list and
     * removeDocs is called on the result list with the docIds absent from the set built from the
     * remaining entries.
     */
    private void checkMetaDatasIsEmpty(int[] docIds) {
        if (docIds == null || docIds.length == 0) {
            return;
        }

        if (mMetaDatas == null || mMetaDatas.isEmpty()) {
            if (mMetaDatas == null) {
                mMetaDatas = new ArrayList<>();
            }
            return;
        }

        // remove empty elements from mMetaDatas
        List<FieldStore> notNullMetaDatas = mMetaDatas.stream().filter(Objects::nonNull).collect(Collectors.toList());
        if (mMetaDatas.size() == notNullMetaDatas.size()) {
            DmpLog.debug(TAG, "no null metaData");
        } else {
            // remove null docIds from mResultList
            Set<Integer> filterDocIds = notNullMetaDatas.stream().map(FieldStore::size)
                    .collect(Collectors.toSet());
            int[] nullDocIds = Arrays.stream(docIds).filter(id -> !filterDocIds.contains(id)).toArray();
            mResultList.removeDocs(nullDocIds);
            mMetaDatas = notNullMetaDatas;
        }
    }


    /**
     * Returns the bit positions set in a recall type mask, in ascending order. Example: 10 (binary
     * 1010) gives [1, 3]. The shift binds tighter than &, so each test is (1 << i) & typeValue.
     */
    private List<Short> covertRecallType(int typeValue) {
        List<Short> result = new ArrayList<>();

        int realTypeCount = 0;
        for (short i = 0; i < 32; i++) {
            if ((1 << i & typeValue) != 0) {
                result.add(realTypeCount++, i);
            }
        }

        return result;
    }

    /**
     * Starts the window a third of its capacity before the wanted row, so moving back a little
     * does not force a refill. Example: capacity 300 and row 500 give start 400, while row 50
     * gives 0.
     */
    private int cursorPickFillWindowStartPosition(int requiredPos) {
        return Math.max(requiredPos - mCursorWindowCapacity / WINDOW_CACHE_SPLIT_POINT, 0);
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        // Positions at or past the result size are refused without touching the window.
        if (newPosition >= mResultList.getSize()) {
            DmpLog.error(TAG, "requested new position [" + newPosition + "] is bigger than result length [" + mResultList.getSize()
                    + "]; just return false;");
            return false;
        }

        if (mWindow == null) {
            this.createOrClearWindow();
        }

        // The comparison is strict at the window start, so a request for the window's first row
        // also goes through fillWindow.
        if (mWindow.getStartPosition() < newPosition && newPosition < mWindow.getStartPosition() + mWindow.getNumRows()) {
            return true;
        }

        DmpLog.info(TAG, "new position [" + newPosition + "] isn't in window, try fill it");
        return this.fillWindow(newPosition);
    }

    @Override
    public String[] getColumnNames() {
        return this.mColumns;
    }

    @Override
    public int getCount() {
        return this.mResultList.getSize();
    }

    private void createOrClearWindow() {
        createOrClearWindow(TAG);
    }

    /**
     * The first fill, or any fill for row 0, starts at 0 and measures the capacity as the rows
     * that fitted. If the wanted row then needs a later start, it fills a second time from that
     * start. Once the capacity is known, later calls fill only once from the computed start.
     */
    private boolean fillWindow(int requiredPos) {
        if (mCursorWindowCapacity != NO_COUNT && requiredPos != 0) {
            return this.fillWindow(this.cursorPickFillWindowStartPosition(requiredPos), requiredPos);
        } else if (!this.fillWindow(0, requiredPos)) {
            return false;
        } else {
            this.mCursorWindowCapacity = this.mWindow.getNumRows();
            DmpLog.info(TAG, "fill window from index 0 end; window capacity is [" + this.mCursorWindowCapacity + "]");
            int startPos = this.cursorPickFillWindowStartPosition(requiredPos);
            return startPos == 0 || this.fillWindow(startPos, requiredPos);
        }
    }

    /**
     * Column count includes the appended highlight column, so it must be set again after every
     * clear.
     */
    public void createOrClearWindow(String windowTag) {
        if (this.mWindow == null) {
            this.mWindow = new CursorWindow(windowTag);
        } else {
            this.mWindow.clear();
        }

        this.mWindow.setNumColumns(this.mColumns.length);
    }

    /**
     * Writes rows from startPos onward until the list ends or a row fails. When a row fails after
     * the wanted row was written, the half-written row is freed and filling stops. Otherwise the
     * window is cleared and restarts at the failing row. Example: start 0, wanted 500, 300 rows
     * per window: the failure at row 300 restarts the window there, and the failure at row 600
     * ends it covering 300 to 599. A row that cannot fit in an empty window throws.
     */
    public boolean fillWindow(int startPos, int requiredPos) {
        DmpLog.info(TAG, "fill window start: startPos = [" + startPos + "]; requiredPos = [" + requiredPos + "]");
        this.createOrClearWindow();
        int filledRows = 0;
        int tmpStartPos = startPos;

        for (; startPos < this.mResultList.getSize(); ++startPos) {
            boolean allocRow = this.mWindow.allocRow();
            if (allocRow && this.putColumnsToRow(startPos, filledRows)) {
                ++filledRows;
            } else if (tmpStartPos <= requiredPos && tmpStartPos + filledRows > requiredPos) {
                if (allocRow) {
                    this.mWindow.freeLastRow();
                }

                DmpLog.info(TAG, "can not alloc row,but we have already put required pos [" + requiredPos + "]");
                break;
            } else {
                DmpLog.info(TAG, "can not alloc row, haven’t put required pos [" + requiredPos + "]; clear windows and try again.");
                this.mCursorWindowCapacity = this.mWindow.getNumRows();
                this.createOrClearWindow();
                // Moves the window's logical start to the row that failed, since that row becomes
                // slot 0 below.
                tmpStartPos += filledRows;
                if (!this.mWindow.allocRow() || !this.putColumnsToRow(startPos, 0)) {
                    throw new InternalSearchException("can not alloc a row on a empty window", 33);
                }

                filledRows = 1;
            }
        }

        // tmpStartPos is the result position of slot 0, so window row k holds result row
        // tmpStartPos + k.
        this.mWindow.setStartPosition(tmpStartPos);
        return true;
    }

    /**
     * Runs every highlighter of the request on one document and merges their maps into a single
     * JSON object string. When highlighters return the same key, the later one's entry replaces
     * the earlier one's.
     */
    public String createHighlight(FieldStore meta, CombineDocInfo docInfo) {
        Map<String, JSONObject> highlightResMap = new HashMap<>();
        for (IHighlighter highlighter : mSyntaxRequest.getHighlighters()) {
            Map<String, JSONObject> cur = highlighter.highlight(mSyntaxRequest, meta,
                    null, docInfo);
            if (cur != null) {
                highlightResMap.putAll(cur);
            }
        }

        return JsonUtils.toJsonObjectString(highlightResMap);
    }

    /**
     * Order matters: mSyntaxRequest must be set before the merge reads its strategies. The column
     * map is built before "highlight" is appended, so the highlight column never reaches
     * putPublicData. Brief extraction runs before metadata extraction, and both must finish before
     * the first fill.
     */
    public SdkAsyncCursor(SearchContext searchContext, CombinedResultList combinedResultList, String[] columns, IExtrasInfo extrasInfo) {
        mSearchContext = searchContext;
        this.mResId = searchContext.getSyntaxRequest().getIndexID();
        this.mResName = searchContext.getSyntaxRequest().getIndex();
        this.mCallPackage = searchContext.getSourceName();

        this.mSyntaxRequest = searchContext.getSyntaxRequest();
        this.mResultList = mergeCollectionCustomRuleIntoDefaultRecall(combinedResultList);
        this.mColumns = columns;
        this.mColumnsMap = new HashMap<>();
        this.mExtras = extrasInfo;
        this.mCursorWindowCapacity = NO_COUNT;

        for (int i = 0; i < this.mColumns.length; i++) {
            this.mColumnsMap.put(this.mColumns[i], i);
        }

        if (this.mSyntaxRequest.hasHighlight()) {
            // The highlight index equals the caller's column count, the slot appended just below.
            mHighlightColumnId = this.mColumns.length;
            String[] tmp = this.mColumns;
            this.mColumns = new String[tmp.length + 1];
            System.arraycopy(tmp, 0, this.mColumns, 0, tmp.length);
            this.mColumns[this.mColumns.length - 1] = "highlight";
        }

        this.createOrClearWindow();
        mIdentificationIndex = this.mColumnsMap.get("identification");
        if (!buildBriefDataWithIndex(searchContext)) {
            throw new InternalSearchException("get brief field value is null!", 51);
        }
        // 其中涉及到删除mColumnsMap里面的元素，所以调用顺序为：先buildBriefDataWithIndex，再buildMetaFieldsIndex
        buildMetaFieldsIndex(searchContext);

        if (mMetaDataColumns == null || mMetaDataColumns.length == 0) {
            mMetaDatas = new ArrayList<>();
        } else {
            int[] docIds = this.mResultList.getDocIds();
            if (docIds == null) {
                docIds = new int[0];
            }

            // Only the first MAX_CACHE_METAINFO_SIZE docIds are fetched here, which matches
            // mCacheStartPos of 0. Rows further on trigger refillMetaDataList.
            int[] copyDocIds = Arrays.copyOfRange(docIds, 0, Math.min(docIds.length, MAX_CACHE_METAINFO_SIZE));
            long begin = System.currentTimeMillis();
            mMetaDatas = DatabaseManager
                    .getInstance()
                    .getMetaRecordsByFilter(searchContext.getSyntaxRequest().getIndexID(),
                            copyDocIds, mMetaDataColumns);
            checkMetaDatasIsEmpty(copyDocIds);
            DmpLog.info(TAG, "get metadata from database cost = [" + (System.currentTimeMillis() - begin) + "] ms");
        }

        // The extras bundle is built from the merged result list, so it reflects the reordering
        // done in the constructor.
        this.setExtras(this.mExtras.create(searchContext, this.mResultList));
        long firstFillTIme = TimeUtils.measureElapsedMillis(this::fillFirstWindow);
        DmpLog.info(TAG, "firstFillTime cost = [" + firstFillTIme + "]");

        if (DmpLog.isApkInDebug()) {
            DmpLog.debug(TAG, "recall Type : "
                    + IntStream.of(this.mResultList.getTypes())
                    .mapToObj(this::covertRecallType).toList()
                    + "recall type str" + Arrays.toString(this.mResultList.getTitles()) + " docId: " + Arrays.toString(this.mResultList.getDocIds()));
        }
    }

    private void fillFirstWindow() {
        this.fillWindow(0);
    }

    /**
     * When the request has a collection-custom-rule strategy and a target strategy, each hit
     * carrying the collection rule's bit is relabelled as a hit of the target, and these hits are
     * moved to the front through subset. Missing strategies, an empty list, null types or no
     * matching hit return the input list unchanged.
     */
    private CombinedResultList mergeCollectionCustomRuleIntoDefaultRecall(CombinedResultList combinedResultList) {

        List<BaseRecallStrategy> recallStrategies = mSyntaxRequest.getRecallStrategies();
        if (recallStrategies == null || combinedResultList == null || combinedResultList.getSize() == 0) {
            return combinedResultList;
        }

        short collectionCustomRuleType = findCollectionCustomRuleType(recallStrategies);
        if (collectionCustomRuleType <= INVALID_RECALL_TYPE) {
            return combinedResultList;
        }

        // setting other recallTypes as identify
        Pair<Short, String> anyNonCollectionTypedRecall = findTargetRecallInfo(recallStrategies);
        if (anyNonCollectionTypedRecall == null || anyNonCollectionTypedRecall.first <= INVALID_RECALL_TYPE) {
            return combinedResultList;
        }

        int[] recallTypes = combinedResultList.getTypes();
        if (recallTypes == null) {
            return combinedResultList;
        }

        List<Integer> mergedRecallList = mergeRecallTypesAndCollectIndices(
                combinedResultList, recallTypes, collectionCustomRuleType, anyNonCollectionTypedRecall);

        if (mergedRecallList == null || mergedRecallList.isEmpty()) {
            return combinedResultList;
        }

        int[] permutation = buildReorderIndices(mergedRecallList, recallTypes.length);
        return combinedResultList.subset(permutation);
    }

    private short findCollectionCustomRuleType(List<BaseRecallStrategy> recallStrategies) {
        for (BaseRecallStrategy strategy : recallStrategies) {
            if (strategy instanceof CollectionCustomRuleRecallStrategy) {
                return strategy.type;
            }
        }
        return INVALID_RECALL_TYPE;
    }

    /**
     * Prefers the default recall strategy. Otherwise it falls back to the first strategy in the
     * list, and returns null only for an empty list.
     */
    private Pair<Short, String> findTargetRecallInfo(List<BaseRecallStrategy> recallStrategies) {
        for (BaseRecallStrategy strategy : recallStrategies) {
            if (strategy instanceof DefaultRecallStrategy) {
                return Pair.create(strategy.type, strategy.name);
            }
        }

        if (!recallStrategies.isEmpty()) {
            BaseRecallStrategy fallbackTargetRecall = recallStrategies.get(0);
            return Pair.create(fallbackTargetRecall.type, fallbackTargetRecall.name);
        }

        return null;
    }

    /**
     * Writes into the arrays returned by getTypes, getTitles and getUrls, and returns the indices
     * it changed in ascending order. Example: collection type 3 and target type 0 give masks 8 and
     * 1, so hit type 10 becomes (10 & ~8) | 1 = 3.
     */
    private List<Integer> mergeRecallTypesAndCollectIndices(
            CombinedResultList combinedResultList,
            int[] recallTypes, short collectionCustomRuleType,
            Pair<Short, String> anyNonCollectionTypedRecall) {
        String[] recallTypeStr = combinedResultList.getTitles();
        String[] dataSourceTypeStr = combinedResultList.getUrls();

        int recallMask = 1 << collectionCustomRuleType;
        int identaMask = 1 << anyNonCollectionTypedRecall.first;

        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < recallTypes.length; i++) {
            int hitRecallType = recallTypes[i];
            if ((hitRecallType & recallMask) == 0) {
                continue;
            }

            hitRecallType = (recallTypes[i] & (~recallMask)) | identaMask;
            recallTypes[i] = hitRecallType;
            updateRecallTypeStr(recallTypeStr, dataSourceTypeStr, i, anyNonCollectionTypedRecall.second);
            list.add(i);
        }

        return list;
    }

    /**
     * index is the window row and each key is an original column index. Values are looked up by
     * docId in the preloaded brief data, and the row fails on the first write the window rejects.
     */
    private boolean putBriefToRow(CombineDocInfo docInfo, int index) {
        int briefIdx;
        // put brief values
        for (int i = 0; i < mBriefArray.size(); i++) {
            briefIdx = mBriefArray.keyAt(i);
            Object value = mBriefArray.get(briefIdx).get(docInfo.getDocId());

            if (!putObjectToRow(value, mBriefType.get(briefIdx), index, briefIdx)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Highlighting needs the document's FieldStore, so the metadata cache is reloaded first when
     * rowIndex lies outside it.
     */
    private boolean putHighlight(int rowIndex, int index, CombineDocInfo docInfo) {
        if (mHighlightColumnId == -1) {
            DmpLog.debug(TAG, "do not need  highlight data ");
            return true;
        }
        // 如果需要高亮信息被触发
        // 确保 refillMetaDataList 已完成
        if (mMetaDatas == null || mCacheStartPos > rowIndex || mCacheStartPos + mMetaDatas.size() <= rowIndex) {
            this.refillMetaDataList(rowIndex);
        }

        String text = createHighlight(mMetaDatas.get(rowIndex - mCacheStartPos), docInfo);
        return mWindow.putString(text, index, mHighlightColumnId);
    }

    /**
     * rowIndex is the result-list position used for the metadata cache, while index is the window
     * row being written.
     */
    private boolean putMetaData(CombineDocInfo docInfo, int rowIndex, int index) {
        if (!hasMetaField()) {
            return true;
        }

        FieldStore meta;
        if (mMetaDatas == null || mCacheStartPos > rowIndex || mCacheStartPos + mMetaDatas.size() <= rowIndex) {
            this.refillMetaDataList(rowIndex);
        }
        meta = mMetaDatas.get(rowIndex - mCacheStartPos);

        int metaIdx;
        // put metadata values
        for (int i = 0; i < mMetaFieldsIndex.size(); i++) {
            metaIdx = mMetaFieldsIndex.keyAt(i);
            Object value = meta.getFieldValue((short) mMetaFieldsIndex.get(metaIdx));

            // process special fields of the AI memory index: screenshot and summary
            if (TextUtils.equals(mResName, "com.oplus.aimemory#donate_AIMemory")) {
                String mMetaFieldNameIndex = mMetaFieldNamesIndex.get(metaIdx);
                if (TextUtils.equals(mMetaFieldNameIndex, "screenshot")) {
                    String thumbnailUri = ThumbnailTableAdapter.getThumbnailUri(this.mResId, docInfo.getDocId());
                    value = ThumbnailWorker.Companion.grantUriString(ContextUtils.getContext(), this.mCallPackage, thumbnailUri);
                }

                if (TextUtils.equals(mMetaFieldNameIndex, "summary")
                        && Objects.nonNull(value)) {
                    value = MarkdownUtils.stripEmphasis(MarkdownUtils.normalizeArrows((String) value));
                }
            }

            if (!putObjectToRow(value, mMetaFieldsType.get(metaIdx), index, metaIdx)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Null values become an empty blob, an empty string or 0. Integer, short, long and boolean
     * values are all stored as long, with true as 1, and float and double are stored as double. An
     * unknown type code throws instead of returning false.
     */
    private boolean putObjectToRow(Object value, int fieldType, int index, int originalFieldIndex) {
        switch (fieldType) {
            case 9: // binary
                if (Objects.isNull(value)) {
                    return mWindow.putBlob(new byte[]{}, index, originalFieldIndex);
                }
                return mWindow.putBlob((byte[]) value, index, originalFieldIndex);
            case 0: // string
            case 1:
                if (Objects.isNull(value)) {
                    return mWindow.putString("", index, originalFieldIndex);
                }
                return mWindow.putString((String) value, index, originalFieldIndex);
            case 5: // int
                return mWindow.putLong(Objects.nonNull(value)? (Integer) value : 0, index, originalFieldIndex);
            case 6: // long
                return mWindow.putLong(Objects.nonNull(value)? (Long) value : 0, index, originalFieldIndex);
            case 4: // short
                return mWindow.putLong(Objects.nonNull(value)? (Short) value : 0, index, originalFieldIndex);
            case 2: // boolean
                return mWindow.putLong(Objects.nonNull(value)? (Boolean) value ? 1 : 0 : 0, index, originalFieldIndex);
            case 7: // float
                return mWindow.putDouble(Objects.nonNull(value)? (Float) value : 0, index, originalFieldIndex);
            case 8: // double
                return mWindow.putDouble(Objects.nonNull(value)? (Double) value : 0, index, originalFieldIndex);
            default:
                throw new InternalSearchException("The current type is not supported,value type = [" + fieldType + "]", 33);
        }
    }

    /**
     * Fills one window row in a fixed sequence: public columns, brief columns, metadata, then
     * highlight. A false result makes fillWindow treat the window as full.
     */
    public boolean putColumnsToRow(int rowIndex, int index) {
        if (this.mResultList == null) {
            DmpLog.error(TAG, "resultList is null!");
            return false;
        }

        CombineDocInfo docInfo = this.mResultList.getItem(rowIndex);
        if (docInfo == null) {
            return false;
        }

        // putPublicData returns true when a value could not be written
        if (putPublicData(rowIndex, index, docInfo))
        {
            return false;
        }

        if (!putBriefToRow(docInfo, index)) {
            return false;
        }

        if (!putMetaData(docInfo, rowIndex, index)) {
            return false;
        }

        return putHighlight(rowIndex, index, docInfo);
    }

    private boolean hasMetaField() {
        return mMetaDataColumns != null && mMetaDataColumns.length != 0;
    }

    /**
     * Writes the cached record's identification data at mIdentificationIndex using the type taken
     * from its store field config. A null cache entry for the row is an error that throws rather
     * than being written as empty.
     */
    private boolean handleIdentificationField(int rowIndex, int index) {
        FieldStore metaData;
        if (mMetaDatas == null || mCacheStartPos > rowIndex || mCacheStartPos + mMetaDatas.size() <= rowIndex) {
            this.refillMetaDataList(rowIndex);
        }

        metaData = mMetaDatas.get(rowIndex - mCacheStartPos);
        if (metaData == null) {
            throw new InternalSearchException(
                    "metaData is null, index = [" + rowIndex + "]\nmCacheStartPos = [" + mCacheStartPos + "]",
                    33);
        }

        if (!putObjectToRow(metaData.getRecordData(), mIdentificationType, index, mIdentificationIndex)) {
            return false;
        }

        return true;
    }

    /**
     * Iterates only the columns left in mColumnsMap once brief and metadata columns are removed.
     * The return value is inverted: true means a window write failed, and false means every column
     * was written.
     */
    private boolean putPublicData(int rowIndex, int index, CombineDocInfo docInfo) {
        for (String s : mColumnsMap.keySet()) {
            switch (s) {
                case "docID":
                    if (!mWindow.putLong(docInfo.getDocId(), index, mColumnsMap.get("docID"))) {
                        return true;
                    }
                    break;
                case "score":
                    if (!mWindow.putDouble(docInfo.getScore(), index, mColumnsMap.get("score"))) {
                        return true;
                    }
                    break;
                case "identification":
                    if (mIdentificationType == INVALID_RECALL_TYPE) {
                        break;
                    }

                    if (handleIdentificationField(rowIndex, index)) {
                        break;
                    }

                    return true;
                case "hitTerms":
                    // The first-pipe int values are packed into bytes and stored as a blob.
                    byte[] bytes = PackingUtils.intArrayToBytes(docInfo.getFirstBytesAsInts());
                    if (!mWindow.putBlob(bytes, index, mColumnsMap.get("hitTerms"))) {
                        return true;
                    }
                    break;
                case "recallType":
                    // Each hit's recall field types are widened from short to int, then packed
                    // into bytes.
                    byte[] bytesType = PackingUtils.intArrayToBytes(docInfo.getFieldTypes().stream().mapToInt(Short::intValue).toArray());
                    if (!mWindow.putBlob(bytesType, index, mColumnsMap.get("recallType"))) {
                        return true;
                    }
                    break;
                case "hitRate":
                    if (!mWindow.putDouble(docInfo.computeHitTermRate(this.mSearchContext), index,
                            mColumnsMap.get("hitRate"))) {
                        return true;
                    }
                    break;
                case "extends":
                    // Every object value is expected to be a VectorRecallExtend and is serialised
                    // through Gson into a JSON array. A failed cast or parse is logged and ends
                    // the loop, and the entries already added are still written.
                    SparseArray<Object> docInfoExtends = docInfo.getObjectValues();
                    JSONArray docInfoExtendsJsonArray = new JSONArray();
                    if (docInfoExtends != null && docInfoExtends.size() > 0) {
                        try {
                            for (int i = 0; i < docInfoExtends.size(); i++) {
                                VectorRecallExtend vectorRecallExtend =
                                        (VectorRecallExtend) docInfoExtends.get(docInfoExtends.keyAt(i));
                                if (vectorRecallExtend != null) {
                                    docInfoExtendsJsonArray.put(new JSONObject(GsonHelper.toJson(vectorRecallExtend)));
                                }
                            }
                        } catch (ClassCastException e) {
                            DmpLog.errorWithThrowable(TAG, "put extends cast Pair is error", e);
                        }catch (JSONException e) {
                            DmpLog.errorWithThrowable(TAG, "extend cast json error", e);
                        }
                    }
                    if (DmpLog.isApkInDebug()) {
                        DmpLog.debug(TAG, "docInfoExtendsJsonArray:" + docInfoExtendsJsonArray);
                    }
                    if (!mWindow.putString(docInfoExtendsJsonArray.toString(), index,
                            mColumnsMap.get("extends"))) {
                        return true;
                    }
                    break;
                case "hitTerms2":
                    SparseArray<byte[]> docInfoBytesValues = docInfo.getBytesValues();
                    JSONArray docInfosJsonArray = new JSONArray();
                    if (docInfoBytesValues != null && docInfoBytesValues.size() > 0) {
                        try {
                            for (int i = 0; i < docInfoBytesValues.size(); i++) {
                                short pipeId = (short) docInfoBytesValues.keyAt(i);
                                // The org.json put at an index beyond the current length pads the
                                // gap with nulls, so each pipe's ints sit at the position equal to
                                // its pipe id.
                                docInfosJsonArray.put(pipeId, docInfo.getIntsOf(pipeId));
                            }
                        } catch (JSONException e) {
                            DmpLog.error(TAG, "put hitTerms is error");
                        }
                    }

                    if (!mWindow.putString(docInfosJsonArray.toString(), index,
                            mColumnsMap.get("hitTerms2"))) {
                        return true;
                    }
                    break;
                default:
                    break;
            }
        }

        return false;
    }

    /**
     * Centres the cache so that a third of MAX_CACHE_METAINFO_SIZE lies before rowIndex. Example:
     * rowIndex 100000 gives cacheStartPos 33334 and a cache covering rows 33334 to 233333, or to
     * the last row when the list ends sooner.
     */
    private void refillMetaDataList(int rowIndex) {
        int cacheStartPos = Math.max(rowIndex - MAX_CACHE_METAINFO_SIZE / 3, 0);
        int[] allDocIds = this.mResultList.getDocIds();
        int[] docIds = Arrays.copyOfRange(allDocIds, cacheStartPos,
                Math.min(allDocIds.length, cacheStartPos + MAX_CACHE_METAINFO_SIZE));
        // Unlike the constructor's fetch, this one asks by id without a column list.
        // mCacheStartPos is updated only after checkMetaDatasIsEmpty runs.
        mMetaDatas = DatabaseManager.getInstance().getMetaRecordsByIds(mResId, docIds);
        checkMetaDatasIsEmpty(docIds);
        mCacheStartPos = cacheStartPos;
    }

    /**
     * A title is replaced only when str is not null, while the url at the same index is replaced
     * even with null.
     */
    private void updateRecallTypeStr(String[] recallTypes, String[] dataSourceType, int index, String str) {
        if (recallTypes != null && index < recallTypes.length && str != null) {
            recallTypes[index] = str;
        }
        if (dataSourceType != null && index < dataSourceType.length) {
            dataSourceType[index] = str;
        }
    }
}

/*
 * Sorts by an Integer brief field and also serves that field's values as a brief data source,
 * loading its record from DatabaseManager on first use. The constructor requires brief config with
 * type code 5 and picks the comparator from the order string. It throws
 * IllegalRequestArgumentException with code 2 for a missing config, another type code, or an order
 * other than "desc" or "asc". The comparator reads the sorter's own position in the request's
 * brief loader list, which calculatePosition or setPos must set before sorting.
 */
package com.oplus.oss.enginecore.searchengine.sorter;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.IndexConfig;
import com.oplus.oss.config.index.BriefFieldConfig;
import com.oplus.oss.enginecore.base.RecordCursor;
import com.oplus.oss.enginecore.exception.IllegalRequestArgumentException;
import com.oplus.oss.enginecore.exception.InternalSearchException;
import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.SearchContextHolder;
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo;
import com.oplus.oss.enginecore.searchengine.dataloader.BriefDataSource;
import com.oplus.oss.enginecore.storageengine.DatabaseManager;

import java.util.Comparator;

/**
 * 按int型摘要字段排序的排序器
 */
public class IntBriefSorter implements BriefDataSource, ISorter {
    private static final String TAG = "IntBriefSorter";
    private BriefFieldConfig mBriefFieldConfig;
    /**
     * Null until first loaded; it stays null when the load finds nothing, so later calls try
     * again.
     */
    private RecordCursor briefs;

    private String fieldName;
    private String type;
    private int resID;
    private short fieldID;
    private Comparator<CombineDocInfo> comparator;
    private int fieldType;

    /**
     * Index into each document's objects array where this field's value is stored; the comparator
     * reads it at compare time.
     */
    private int id;

    public IntBriefSorter(String field, String type) {
        this.fieldName = field;
        this.type = type;
        SearchContext context = SearchContextHolder.getContext();
        IndexConfig config = context.getIndexConfig();
        mBriefFieldConfig = config.getBriefFieldConfig(field);
        if (mBriefFieldConfig == null) {
            String error = String.format("sorter[%s] fieldName[%s] has no brief field config", TAG, field);
            DmpLog.error(TAG, error);
            throw new IllegalRequestArgumentException(error, 2);
        }
        fieldID = (short) config.getBriefFieldId(field);
        // Index id of the current request, used together with fieldID to fetch the record.
        resID = context.getSyntaxRequest().getIndexID();
        fieldType = mBriefFieldConfig.getFieldType();
        // Only type code 5 is accepted, which matches the Integer casts in the comparators.
        if (5 != fieldType) {
            String error = String.format("sorter[%s] fieldType[%s] is not legal", TAG, fieldType);
            DmpLog.error(TAG, error);
            throw new IllegalRequestArgumentException(error, 2);
        }
        if (-1 == id) {
            String error = String.format("index of brief sorter[%s] field[%s] type[%s] not found", getClass().getSimpleName(), fieldName, this.type);
            throw new InternalSearchException(error, 25);
        }
        // 解析type
        if ("desc".equals(this.type)) {
            // "desc" compares doc1 to doc2 in natural order, so values 3 and 7 give a negative
            // result; "asc" swaps the operands.
            comparator = (doc1, doc2) -> {
                return Integer.compare((Integer) doc1.getObjects()[id], (Integer) doc2.getObjects()[id]);
            };
        } else if ("asc".equals(this.type)) {
            comparator = (doc1, doc2) -> {
                return Integer.compare((Integer) doc2.getObjects()[id], (Integer) doc1.getObjects()[id]);
            };
        } else {
            String error = String.format("sorter[%s] type[%s] is not legal", TAG, type);
            DmpLog.error(TAG, error);
            throw new IllegalRequestArgumentException(error, 2);
        }
    }

    @Override
    public void calculatePosition() {
        // The position is this object's index in the request's brief loader list, or -1 when it is
        // not in the list.
        id = SearchContextHolder.getContext().getSyntaxRequest().getBriefLoaders().indexOf(this);
    }

    @Override
    public Object getBrief(int docId) {
        // Loaded on the first request; a missing record returns null for this document instead of
        // throwing.
        if (briefs == null) {
            // 首次使用时才加载brief数据，加载不到时返回null
            briefs = DatabaseManager.getInstance().getRecord(resID, fieldID);
            if (briefs == null) {
                return null;
            }
        }
        return briefs.get(docId);
    }

    @Override
    public BriefFieldConfig getBriefConfig() {
        return mBriefFieldConfig;
    }

    @Override
    public Comparator<CombineDocInfo> getComparator() {
        return comparator;
    }

    public int getPos() {
        return id;
    }

    @Override
    public RecordCursor getTotalBrief() {
        // Same loading as getBrief, but a missing record is passed back to the caller as null.
        if (briefs == null) {
            // 首次使用时才加载brief数据
            briefs = DatabaseManager.getInstance().getRecord(resID, fieldID);
        }
        return briefs;
    }

    /**
     * Sets the position directly; the comparator uses the new value on its next call.
     */
    public void setPos(int pos) {
        id = pos;
    }
}

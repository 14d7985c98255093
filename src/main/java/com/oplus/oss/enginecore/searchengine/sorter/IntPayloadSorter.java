/*
 * Orders combined documents by an integer score field and, as a payload loader, returns the
 * reader's offset for that field. The constructor checks the field against the index config of the
 * current search context, caches its short field ID and builds the comparator from the sort type,
 * so it must run while SearchContextHolder holds a context. getPayload then uses the cached ID
 * with whatever reader it is given, and the comparator reads each document's getMaxLong value.
 */
package com.oplus.oss.enginecore.searchengine.sorter;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.IndexConfig;
import com.oplus.oss.enginecore.base.IndexReader;
import com.oplus.oss.enginecore.exception.IllegalRequestArgumentException;
import com.oplus.oss.enginecore.exception.InternalSearchException;
import com.oplus.oss.enginecore.searchengine.SearchContextHolder;
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo;
import com.oplus.oss.enginecore.searchengine.dataloader.PayloadLoader;

import java.util.Comparator;

public class IntPayloadSorter implements PayloadLoader, ISorter {
    private static final String TAG = "IntPayloadSorter";

    private Comparator<CombineDocInfo> comparator;
    private String fieldName;
    private String type;

    private short fieldID;

    public IntPayloadSorter(String fieldName, String type) {
        this.fieldName = fieldName;
        this.type = type;
        IndexConfig indexConfig = SearchContextHolder.getContext().getIndexConfig();
        // A field with no score field config fails the request at once with code 2, before any ID
        // is looked up.
        if (indexConfig.getScoreFieldConfig(fieldName) == null) {
            String logMsg = String.format("sorter[%s] fieldName[%s] has no score field config",
                    TAG, fieldName);
            DmpLog.error(TAG, logMsg);
            throw new IllegalRequestArgumentException(logMsg, 2);
        }

        // The ID is cast to short, so a value above 32767 would wrap to a negative ID.
        fieldID = (short) indexConfig.getScoreFieldId(fieldName);

        // For "desc" the operands keep their order, so the larger maxLong counts as greater; for
        // "asc" they are swapped. Any other type, null included, is rejected with code 2.
        if (SorterConstant.DESC_SORT_TYPE.equals(this.type)) {
            comparator = (b1, b2) -> Long.compare(b1.getMaxLong(), b2.getMaxLong());
        } else if (SorterConstant.ASC_SORT_TYPE.equals(this.type)) {
            comparator = (b1, b2) -> Long.compare(b2.getMaxLong(), b1.getMaxLong());
        } else {
            String logMsg = String.format("sorter[%s] type[%s] is not legal",
                    TAG, type);
            DmpLog.error(TAG, logMsg);
            throw new IllegalRequestArgumentException(logMsg, 2);
        }
    }

    @Override
    public Comparator<CombineDocInfo> getComparator() {
        return comparator;
    }

    @Override
    public long getPayload(IndexReader reader) {
        // A null reader and an offset of -1 end in the same InternalSearchException with code 25;
        // the last format flag tells which case happened.
        if (null != reader) {
            long realOffset = reader.getFieldOffset(fieldID);
            if (realOffset != -1L) {
                return realOffset;
            }
        }
        String logMsg = String.format("payload sorter[%s] field[%s] type[%s] not found, docInfo is null [%b]",
                this.getClass().getSimpleName(), fieldName, type, reader == null);
        throw new InternalSearchException(logMsg, 25);
    }
}

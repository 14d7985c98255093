/*
 * Orders documents by a timestamp payload and loads payloads through a RawPayloadLoader. The
 * constructor reads the resource ID from the current context's index config and picks the
 * comparator from the sort type. Each comparison passes both documents' maxLong values through
 * parsePayload, which returns them unchanged here and which subclasses may override to decode the
 * payload.
 */
package com.oplus.oss.enginecore.searchengine.sorter;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.base.IndexReader;
import com.oplus.oss.enginecore.exception.IllegalRequestArgumentException;
import com.oplus.oss.enginecore.searchengine.SearchContextHolder;
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo;
import com.oplus.oss.enginecore.searchengine.dataloader.PayloadLoader;
import com.oplus.oss.enginecore.searchengine.dataloader.RawPayloadLoader;

import java.util.Comparator;

public class TimestampPayloadSorter implements ISorter, PayloadLoader {
    protected String fieldName;
    protected String type;
    protected Comparator<CombineDocInfo> comparator;
    private static final String TAG = "TimestampPayloadSorter";
    protected PayloadLoader mPayloadLoader = new RawPayloadLoader();
    protected static final String PAYLOAD_NAME = "payload";

    protected short mResourceID;

    public TimestampPayloadSorter(String fieldName, String type) {
        this.fieldName = fieldName;
        this.type = type;
        // The context must already hold an index config when the sorter is built.
        this.mResourceID = (short) SearchContextHolder.getContext().getIndexConfig().getResourceID();
        // "desc" keeps the operand order, so the larger parsed value counts as greater; "asc"
        // swaps them; any other type fails with code 2.
        if (SorterConstant.DESC_SORT_TYPE.equals(this.type)) {
            comparator = (b1, b2) -> Long.compare(parsePayload(b1.getMaxLong()), parsePayload(b2.getMaxLong()));
        } else if (SorterConstant.ASC_SORT_TYPE.equals(this.type)) {
            comparator = (b1, b2) -> Long.compare(parsePayload(b2.getMaxLong()), parsePayload(b1.getMaxLong()));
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
        // Delegates to the loader held in the field, which a subclass can replace.
        return mPayloadLoader.getPayload(reader);
    }

    /**
     * may override by subclass
     */
    public long parsePayload(long payload) {
        // The stored long is used as the sort key as it is.
        return payload;
    }
}

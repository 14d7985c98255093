/*
 * Wraps an IndexReader delegate together with a slice of term bytes whose set bits mark which
 * query terms a posting hit. Index statistics are forwarded to the delegate, so setDelegate must
 * run before they are read; getRatio alone tolerates a missing delegate and returns 0. The term id
 * is the first set bit in the slice, and the field id is resolved from that term's field through
 * the current search context.
 */
package com.oplus.oss.enginecore.searchengine.scorer;

import com.oplus.oss.enginecore.base.BytesRefCursor;
import com.oplus.oss.enginecore.base.IndexReader;
import com.oplus.oss.enginecore.exception.InternalSearchException;
import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.SearchContextHolder;
import com.oplus.oss.enginecore.searchengine.utils.HitTermBitUtils;
import com.search.queryparser.textparser.QueryTermInfo;

import java.util.List;

public class TermIdPostings implements IndexReader {

    public IndexReader delegate;
    public byte[] termBytes;
    public int offset = 0;
    public int length;
    public short fieldId = -1;

    @Override
    public double getRatio() {
        if (delegate != null) {
            return delegate.getRatio();
        }
        return 0;
    }

    @Override
    public int getDocCount() {
        return delegate.getDocCount();
    }

    @Override
    public int getSegmentCount() {
        return delegate.getSegmentCount();
    }

    @Override
    public long getFieldOffset(short fieldId) {
        return delegate.getFieldOffset(fieldId);
    }

    @Override
    public BytesRefCursor getCursor(int useQueryWeight) {
        throw new UnsupportedOperationException("Unsupported");
    }

    public short getFieldId(List<QueryTermInfo> subQueryTermList) {
        // At most one hit row is allowed; more than one, or no bytes at all, throws with code 31.
        if (termBytes == null || HitTermBitUtils.countHitRows(termBytes, offset, length) > 1) {
            throw new InternalSearchException("termID number is larger than one or is null", 31);
        }
        int firstHitRow = HitTermBitUtils.findFirstSetBit(termBytes, offset, length);
        // -1 marks the field as unresolved; once resolved the value is kept, and neither
        // setTermBytes nor setTermRange clears it.
        if (fieldId == -1) {
            SearchContext searchContext = SearchContextHolder.getContext();
            String termField = subQueryTermList.get(firstHitRow).getField();
            fieldId = (short) searchContext.getIndexConfig().getSearchFieldId(termField);
        }
        return fieldId;
    }

    public int getTermId() {
        return HitTermBitUtils.findFirstSetBit(termBytes, offset, length);
    }

    public void setDelegate(IndexReader delegator1) {
        this.delegate = delegator1;
    }

    public void setTermBytes(byte[] termBytes1) {
        this.termBytes = termBytes1;
        offset = 0;
        length = termBytes1.length;
    }

    public void setTermRange(byte[] termBytes1, int offset1, int length1) {
        this.termBytes = termBytes1;
        this.offset = offset1;
        this.length = length1;
    }
}

package com.oplus.oss.enginecore.storageengine.item;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.base.ChunkRecord;
import com.oplus.oss.enginecore.base.IndexReader;
import com.oplus.oss.enginecore.searchengine.explainvalue.ResultList;
import com.oplus.oss.enginecore.searchengine.mergeengine.RootMergeTree;

import java.util.ArrayList;
import java.util.List;

/**
 * Postings of one term in one field, in strictly ascending doc ID order, which append enforces.
 * The cursor is -1 before the first move.
 */
public class InvList implements ChunkRecord {
    public final List<DocInfo> postings = new ArrayList<>();
    public final String term;
    public final short field;
    public int cursor = -1;

    public InvList(String term, short field) {
        this.term = term;
        this.field = field;
    }

    @Override
    public IndexReader decodeCurrent() {
        if (-1 == cursor || cursor >= postings.size()) {
            return null;
        }
        return postings.get(cursor);
    }

    @Override
    public boolean moveToFirst() {
        if (0 == postings.size()) {
            return false;
        }
        cursor = 0;
        return true;
    }

    @Override
    public boolean moveToNext() {
        if (0 == postings.size()) {
            return false;
        }
        return (cursor < postings.size()) && (++cursor < postings.size());
    }

    /**
     * Returns -1 before the start and Integer.MAX_VALUE past the end, so an exhausted list sorts
     * after every real doc ID.
     */
    @Override
    public int currentDocId() {
        if (-1 == cursor) {
            return -1;
        }
        if (cursor >= postings.size()) {
            return Integer.MAX_VALUE;
        }
        return postings.get(cursor).getSegmentCount();
    }

    /**
     * Returns -1 for an empty list.
     */
    public int lastDocID() {
        if (0 == postings.size()) {
            return -1;
        }
        return postings.get(postings.size() - 1).getSegmentCount();
    }

    /**
     * An empty list leaves the cursor at -1 and returns -1; the end of the list returns
     * Integer.MAX_VALUE.
     */
    @Override
    public int nextDocId() {
        if (!moveToNext()) {
            if (-1 == cursor) {
                return -1;
            } else {
                return Integer.MAX_VALUE;
            }
        }

        return postings.get(cursor).getSegmentCount();
    }

    @Override
    public int skipTo(int minDocId) {
        int curPos = cursor + 1;
        while (curPos < postings.size()) {
            int docId = postings.get(curPos).getSegmentCount();
            if(docId >= minDocId) {
                return docId;
            }
            curPos++;
        }
        return -1;
    }

    @Override
    public String getTerm() {
        return term;
    }

    @Override
    public short getField() {
        return field;
    }

    @Override
    public String toString() {
        return "[" + "term:" + DmpLog.sanitize(term) + ", docFreq:" + postings.size() + ", invList:" + postings + "]";
    }

    /**
     * A null posting or a doc ID not above the last one returns false.
     */
    public boolean append(DocInfo docInfo) {
        if (null == docInfo) {
            DmpLog.error("InvList", "append, null value");
            return false;
        }
        if (postings.size() > 0) {
            int maxDocID = postings .get(postings.size() - 1).getSegmentCount();
            if (maxDocID >= docInfo.getSegmentCount()) {
                DmpLog.error("InvList", "append, max docID:" + maxDocID + ", input docID:" + docInfo.getSegmentCount());
                return false;
            }
        }
        postings.add(docInfo);
        return true;
    }

    @Override
    public int getLength() {
        return postings.size();
    }

    @Override
    public ResultList toResultList(RootMergeTree index) {
        return null;
    }
}

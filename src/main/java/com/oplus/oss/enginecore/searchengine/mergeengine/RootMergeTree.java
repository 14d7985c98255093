/*
 * Chunk-mode tree root that runs the full merge on every getResult call. It publishes a non-empty
 * merged list to the search context under fieldId and converts it to a ResultList. A null or empty
 * merge returns null without publishing anything.
 */
package com.oplus.oss.enginecore.searchengine.mergeengine;

import com.oplus.oss.enginecore.base.ChunkRecord;
import com.oplus.oss.enginecore.searchengine.SearchContextHolder;
import com.oplus.oss.enginecore.searchengine.explainvalue.ResultList;

public class RootMergeTree extends MergeTree<ResultList> {
    public short fieldId;

    public RootMergeTree(short fieldId) {
        this.fieldId = fieldId;
    }

    @Override
    public ResultList getResult() {
        ChunkRecord result = (ChunkRecord) getResultSet().merge();
        if (null == result || result.getLength() == 0) {
            return null;
        }
        SearchContextHolder.getContext().putMergedList(fieldId, result);
        return result.toResultList(this);
    }
}

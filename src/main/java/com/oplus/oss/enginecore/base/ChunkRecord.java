package com.oplus.oss.enginecore.base;

import com.oplus.oss.enginecore.searchengine.explainvalue.ResultList;
import com.oplus.oss.enginecore.searchengine.mergeengine.RootMergeTree;

/**
 * A posting list of one term in one field, read doc by doc in ascending doc ID order; the merge
 * tree joins these lists.
 */
public interface ChunkRecord extends FieldDescriptor {
    String getTerm();

    @Override
    default String getLabel() {
        return getTerm();
    }

    int currentDocId();

    int nextDocId();

    /**
     * @return the first doc ID not below docId, or -1 when there is none
     */
    int skipTo(int docId);

    IndexReader decodeCurrent();

    boolean moveToFirst();

    boolean moveToNext();

    ResultList toResultList(RootMergeTree rootTree);

    /**
     * Key of one term in one field.
     */
    record IndexTermKey(String term, short field) {
    }
}

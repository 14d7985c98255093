/*
 * Orders documents by the weight that one recall strategy gave them, with that strategy's index
 * taken from the field name.
 */
package com.oplus.oss.enginecore.searchengine.sorter;

import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo;

import java.util.Comparator;

public class RecallStrategyScoreSorter implements ISorter {
    private final int mRecallType;

    public RecallStrategyScoreSorter(String fieldName, String type) {
        // A non-numeric name throws NumberFormatException here; the type argument is not used.
        mRecallType = Integer.parseInt(fieldName);
    }

    @Override
    public Comparator<CombineDocInfo> getComparator() {
        // An index past the end of a document's weights array throws only when a comparison runs.
        return Comparator.comparingDouble(b1 -> b1.getWeights()[mRecallType]);
    }

    public short getRecallType() {
        return (short) mRecallType;
    }
}

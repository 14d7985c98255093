/*
 * Ranks documents by which of a list of bit-mask recall stages their field flags fully contain,
 * with earlier stages ranking higher. The comma-separated field name gives the masks in priority
 * order, and getStage and getStageIndex scan them the same way, stopping at the first match.
 */
package com.oplus.oss.enginecore.searchengine.sorter;

import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo;

import java.util.Comparator;

public class RecallTypeSorter implements ISorter {
    private final Comparator<CombineDocInfo> mComparator;

    protected final int[] mRecallStages;

    public RecallTypeSorter(String fieldName, String type) {
        String[] types = fieldName.split(",");
        mRecallStages = new int[types.length];
        for (int i = 0; i < mRecallStages.length; i++) {
            mRecallStages[i] = Integer.parseInt(types[i]);
        }

        // Operands are swapped, so a lower stage index counts as greater. With stages "4,3", flags
        // 7 match index 0, flags 3 match index 1, and flags 8 match none and get 2, the lowest
        // rank.
        mComparator = (b1, b2) -> Integer.compare(
                getStageIndex(b2.getFieldFlags()),
                getStageIndex(b1.getFieldFlags())
        );
    }

    @Override
    public Comparator<CombineDocInfo> getComparator() {
        return mComparator;
    }

    public Integer getStage(int fieldFlags) {
        for (int recallStage : mRecallStages) {
            // A stage matches only if every one of its bits is set; a mask of 0 matches any flags.
            if ((fieldFlags & recallStage) == recallStage){
                return recallStage;
            }
        }
        return null;
    }

    public int getStageIndex(int fieldFlags) {
        for (int i = 0; i < mRecallStages.length; i++) {
            int recallStage = mRecallStages[i];
            if ((fieldFlags & recallStage) == recallStage){
                return i;
            }
        }
        return mRecallStages.length;
    }
}

/*
 * Merges a strategy's hit into an existing CombineDocInfo by comparing priorities taken from the
 * current request's recall strategies. The strategy at the front of the doc's field types is
 * compared with the new hit's strategy. A strictly higher new priority replaces the doc's flags,
 * weights and per-strategy values with the new hit's values alone. Otherwise the new payload and
 * weight are taken only when the front strategy has no payload.
 */
package com.oplus.oss.enginecore.searchengine.combine;

import android.util.SparseArray;

import com.oplus.oss.enginecore.searchengine.SearchContextHolder;
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo;
import com.oplus.oss.enginecore.searchengine.collector.DocFeature;
import com.oplus.oss.enginecore.searchengine.recallstrategy.BaseRecallStrategy;

import java.util.List;

/**
 * 按召回策略的priority合并命中：新策略的优先级更高时，以新策略的命中信息覆盖原有信息；
 * 否则仅在原主策略没有payload时补充新策略的payload。
 */
public class PriorityResultMerger implements ResultMerger {

    /**
     * The priority of every recall strategy, indexed by strategy type
     */
    private int[] backwardPriorities;

    /**
     * Priorities are read once, at construction, from the current context. Index i holds the
     * priority of the i-th strategy, and mergeHit looks it up by strategy type, which requires
     * each type to equal its strategy's list position.
     */
    public PriorityResultMerger() {
        final List<BaseRecallStrategy> strategies = SearchContextHolder.getContext().getSyntaxRequest().getRecallStrategies();

        backwardPriorities = new int[strategies.size()];
        for (int i = 0; i < backwardPriorities.length; i++) {
            backwardPriorities[i] = strategies.get(i).priority;
        }
    }

    @Override
    public void mergeHit(CombineDocInfo docInfo, DocFeature docFeature) {
        // E.g. with priorities [1,5], a doc first hit by type 0 and then by type 1 gives 5 > 1, so
        // the doc ends with field flags 1<<1 = 2 and only weights[1] set. Equal priorities fall
        // through to the payload branch.
        final short frontStrategy = docInfo.getFieldTypes().get(0);
        final int frontPriority = backwardPriorities[frontStrategy];
        final short backwardStrategy = docFeature.getType();
        final int backwardPriority = backwardPriorities[backwardStrategy];

        // When the new strategy wins, withFieldFlags below discards the flag added here; in the
        // other two cases it is kept.
        docInfo.addFieldFlag(docFeature.getType());
        if (backwardPriority > frontPriority) {
            // 新策略优先级更高，以其命中信息为准
            docInfo.withFieldFlags(1 << backwardStrategy);
            double[] weights = new double[docInfo.getWeights().length];
            weights[backwardStrategy] = docFeature.getWeight();
            docInfo.withWeights(weights);

            // Payload, timestamp and extra are replaced by a single-entry map for the new strategy
            // only when the new hit carries them; otherwise the earlier values are left in place.
            if (docFeature.hasPayload()) {
                SparseArray<byte[]> byteArr = new SparseArray<>();
                byteArr.put(backwardStrategy, docFeature.getPayload());
                docInfo.withBytesValues(byteArr);
            }

            if (docFeature.isFirstFlag()) {
                SparseArray<Long> longArr = new SparseArray<>();
                longArr.put(backwardStrategy, docFeature.getTimestamp());
                docInfo.withLongValues(longArr);
            }

            if (docInfo.getDocId() < 0) {
                docInfo.withDocId(docFeature.getRank());
            }

            if (docFeature.hasExtra()) {
                SparseArray<Object> objArr = new SparseArray<>();
                objArr.put(backwardStrategy, docFeature.getExtra());
                docInfo.withObjectValues(objArr);
            }

        } else if (docInfo.getBytesCount(frontStrategy) <= 0 && docFeature.hasPayload()) {
            // 更新byte
            SparseArray<byte[]> byteArr = new SparseArray<>();
            // Reached when the new strategy does not outrank the front one but the front has no
            // payload. The new payload replaces the stored bytes, and the weights array is rebuilt
            // holding only the new strategy's weight, while the field flags keep both strategies.
            byteArr.put(backwardStrategy, docFeature.getPayload());
            docInfo.withBytesValues(byteArr);
            double[] weights = new double[docInfo.getWeights().length];
            weights[backwardStrategy] = docFeature.getWeight();
            docInfo.withWeights(weights);

            if (docFeature.isFirstFlag()) {
                SparseArray<Long> longArr = new SparseArray<>();
                longArr.put(backwardStrategy, docFeature.getTimestamp());
                docInfo.withLongValues(longArr);
            }
        }
    }

}

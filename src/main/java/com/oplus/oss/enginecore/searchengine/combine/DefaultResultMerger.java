/*
 * Accumulates every field of a new hit onto the existing CombineDocInfo under the hit's strategy
 * type. A doc hit by several strategies therefore carries all their words, weights and payloads
 * side by side.
 */
package com.oplus.oss.enginecore.searchengine.combine;

import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo;
import com.oplus.oss.enginecore.searchengine.collector.DocFeature;

// 将一个策略的命中信息累加到已有的docInfo上
public class DefaultResultMerger implements ResultMerger {

    @Override
    public void mergeHit(CombineDocInfo docInfo, DocFeature docFeature) {
        docInfo.addFieldFlag(docFeature.getType());
        docInfo.addHitWord(docFeature.getLabel());
        docInfo.addKey(docFeature.getIndexName());
        docInfo.addFlag(docFeature.getOrder());
        // The weight goes into the slot for this strategy type, so hits from different strategies
        // do not overwrite one another.
        docInfo.setWeightAt(docFeature.getType(), docFeature.getWeight());

        if (docFeature.hasPayload()) {
            docInfo.putBytes(docFeature.getType(), docFeature.getPayload());
        }

        if (docFeature.isFirstFlag()) {
            docInfo.putLong(docFeature.getType(), docFeature.getTimestamp());
        }

        // The doc id is filled in only while it is still negative, so the first id set is kept.
        if (docInfo.getDocId() < 0) {
            docInfo.withDocId(docFeature.getRank());
        }

        if (docFeature.hasExtra()) {
            docInfo.mergeExtend(docFeature.getType(), docFeature.getExtra());
        }
    }
}

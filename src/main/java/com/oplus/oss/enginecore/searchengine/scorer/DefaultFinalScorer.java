/*
 * Scores a combined document as the sum of its weights and does not read the search context.
 */
package com.oplus.oss.enginecore.searchengine.scorer;

import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo;

public class DefaultFinalScorer implements ContextScorer {

    @Override
    public double scoreFinal(CombineDocInfo docInfo, SearchContext context) {
        return docInfo.sumWeights();
    }
}

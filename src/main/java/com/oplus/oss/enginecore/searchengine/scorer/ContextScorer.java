/*
 * Computes a final score for a combined document given the current search context.
 */
package com.oplus.oss.enginecore.searchengine.scorer;

import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo;

public interface ContextScorer {

    double scoreFinal(CombineDocInfo docInfo, SearchContext context);
}

/*
 * Maps a request's match pattern to a selection builder: exact match gets its own builder, while
 * prefix, suffix and substring share LikeSelectionBuilder and differ only in the formatter that
 * shapes the LIKE pattern.
 */
package com.oplus.oss.enginecore.searchengine.recallstrategy;

import com.oplus.oss.config.IndexConfig;
import com.oplus.oss.enginecore.exception.IllegalRequestArgumentException;

public class RecallStrategyFactory {

    public SelectionBuilder createStrategy(SubstringMatchRecallStrategy.ParamEntity paramEntity, IndexConfig config) {
        SubstringMatchRecallStrategy.ParamEntity.MatchPattern pattern = paramEntity.getMatchPattern();
        // A null match pattern throws NullPointerException here, before any case is chosen.
        switch (pattern) {
            case TOTAL_HIT:
                return new FullMatchSelectionBuilder(paramEntity, config);
            case PREFIX:
                return new LikeSelectionBuilder(paramEntity, config, new PrefixPatternFormatter());
            case SUFFIX:
                return new LikeSelectionBuilder(paramEntity, config, new SuffixPatternBuilder());
            case SUBSTRING:
                return new LikeSelectionBuilder(paramEntity, config, new ContainsPatternFormatter());
            default:
                throw new IllegalRequestArgumentException("matchPattern not support", 202);
        }
    }
}

package com.oplus.oss.enginecore.searchengine.mergeengine;

import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.explainvalue.ResultList;
import com.oplus.oss.enginecore.searchengine.scorer.Scorer;

public interface MergeTreeBuilder {

    /**
     * build merge tree
     * @param syntaxRequest search context of the request
     * @param scorer scorer used while merging, may be null
     * @return merge tree
     */
    MergeTree<ResultList> build(SearchContext syntaxRequest, Scorer scorer);
}

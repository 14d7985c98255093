/*
 * Fills the chunk-mode score state from the query terms. Per-term arrays are sized by the term
 * count, the field-weight array by the index's configured field count, and the total-docs value
 * comes from DatabaseManager.
 */
package com.oplus.oss.enginecore.searchengine.mergeengine;

import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.SearchContextHolder;
import com.oplus.oss.enginecore.storageengine.DatabaseManager;
import com.search.queryparser.textparser.QueryTermInfo;

import java.util.List;
import java.util.Objects;

public class TermWeightScorer extends ScoreState {

    public TermWeightScorer(List<QueryTermInfo> queryTerms) {
        SearchContext requestContext = SearchContextHolder.getContext();
        int indexID = requestContext.getSyntaxRequest().getIndexID();
        int fieldCount = ConfigManager.getInstance().getIndexConfig(indexID).getFieldConfigArray().size();

        int termCount = queryTerms.size();
        setIdfs(new double[termCount]);
        setTermWeights(new double[termCount]);
        setFieldWeights(new double[fieldCount]);
        setPositions(new int[termCount]);

        setTotalDocs(DatabaseManager.getInstance().getCountExcluding(indexID, true));

        double[] fieldWeights = Objects.requireNonNull(getFieldWeights());
        double[] termWeights = Objects.requireNonNull(getTermWeights());

        // Each term's weight lands at its own index, while its boost goes to its field id, so a
        // later term on the same field overwrites an earlier boost. A field id at or beyond the
        // field count throws. The idf and position arrays are only allocated here, never filled.
        for (int i = 0; i < queryTerms.size(); ++i) {
            QueryTermInfo term = queryTerms.get(i);
            termWeights[i] = term.getTermWeight();
            fieldWeights[term.getFieldID()] = term.getBoost();
        }
    }
}

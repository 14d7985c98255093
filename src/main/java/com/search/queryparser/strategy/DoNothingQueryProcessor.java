/*
 * Returns every query wrapped in a PreProcessedQuery with no dictionary checks.
 */
package com.search.queryparser.strategy;

import com.search.queryparser.base.PreProcessedQuery;

public class DoNothingQueryProcessor implements IQueryPreProcessor {
    @Override
    public PreProcessedQuery handleQuery(String query) {
        return new PreProcessedQuery(query);
    }
}

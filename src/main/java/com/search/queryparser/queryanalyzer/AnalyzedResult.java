/*
 * Pairs the analysis of the query as given with the analysis of its rewritten form. Each side
 * stays null until its setter is called.
 */
package com.search.queryparser.queryanalyzer;

public class AnalyzedResult {
    private AnalyzedQuery originalAnalyzedQuery;
    private AnalyzedQuery rewriteAnalyzedQuery;

    public AnalyzedQuery getOriginalAnalyzedQuery() {
        return this.originalAnalyzedQuery;
    }

    public AnalyzedQuery getRewriteAnalyzedQuery() {
        return this.rewriteAnalyzedQuery;
    }

    public void setOriginalAnalyzedQuery(AnalyzedQuery originalAnalyzedQuery) {
        this.originalAnalyzedQuery = originalAnalyzedQuery;
    }

    public void setRewriteAnalyzedQuery(AnalyzedQuery rewriteAnalyzedQuery) {
        this.rewriteAnalyzedQuery = rewriteAnalyzedQuery;
    }
}

/*
 * Turns a raw query string into a PreProcessedQuery.
 */
package com.search.queryparser.strategy;

import com.search.queryparser.base.PreProcessedQuery;

public interface IQueryPreProcessor {
    /**
     * 处理原始query
     */
    public PreProcessedQuery handleQuery(String nativeQuery);
}

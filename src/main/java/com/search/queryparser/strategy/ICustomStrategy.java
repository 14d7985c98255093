/*
 * Contract for strategies that build a complete Query, terms plus expression, from either a raw
 * query with a bundle or a SyntaxRequest, and identify themselves through a description.
 */
package com.search.queryparser.strategy;

import android.os.Bundle;

import com.search.queryparser.Query;
import com.search.queryparser.base.SyntaxRequest;

public interface ICustomStrategy {
    /**
     * 执行策略
     */
    public Query doStrategy(String query, Bundle bundle);

    /**
     * 执行策略
     */
    public Query doStrategy(SyntaxRequest request);

    /**
     * 获取策略标识
     */
    public CustomStrategyDescription getDescription();
}

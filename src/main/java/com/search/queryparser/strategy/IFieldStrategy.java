/*
 * Combines a list of field expression strings into one expression.
 */
package com.search.queryparser.strategy;

import java.util.List;

/**
 * 表述:所有域的关联关系策略
 * */

public interface IFieldStrategy {

    public String doStrategy(List<String> fields);
}

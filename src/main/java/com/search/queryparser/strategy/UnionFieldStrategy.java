/*
 * Combines per-field boolean query strings into one query by handing the whole list to a
 * UnionRelationAnalyzer and returning its result.
 */
package com.search.queryparser.strategy;

import com.search.queryparser.RelationAnalyzer.IRelationAnalyzer;
import com.search.queryparser.RelationAnalyzer.UnionRelationAnalyzer;

import java.util.List;

public class UnionFieldStrategy implements IFieldStrategy {
    private IRelationAnalyzer fieldRelationAnalyzer = new UnionRelationAnalyzer();

    @Override
    public String doStrategy(List<String> fieldBoolQueries) {
        return this.fieldRelationAnalyzer.analyse(fieldBoolQueries);
    }
}

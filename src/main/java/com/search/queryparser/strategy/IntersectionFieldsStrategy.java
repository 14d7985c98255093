/*
 * Combines field expressions by delegating to an IntersectionRelationAnalyzer that the constructor
 * creates once per instance. Per its class comment, the fields are intersected, and the analyzer's
 * returned string is passed through unchanged.
 */
package com.search.queryparser.strategy;

import com.search.queryparser.RelationAnalyzer.IRelationAnalyzer;
import com.search.queryparser.RelationAnalyzer.IntersectionRelationAnalyzer;

import java.util.List;

/**
 * 表述:所有域之间交
 * */

public  class IntersectionFieldsStrategy implements IFieldStrategy{

    private IRelationAnalyzer fieldRelationAnalyzer;

    public IntersectionFieldsStrategy(){
        fieldRelationAnalyzer = new IntersectionRelationAnalyzer();
    }

    public String doStrategy(List<String> fieldList) {

        return this.fieldRelationAnalyzer.analyse(fieldList);

    }
}

/*
 * Configures a search strategy for one field and boost that tokenizes with the "SubString" text
 * parser and joins terms through an AND analyzer; unlike the Split strategies, it sets no command
 * here.
 */
package com.search.queryparser.strategy;

import com.search.queryparser.fieldAnalyzer.AndAnalyzer;

/**
 * 检索策略类，用于设置类中的查询字段名以及权重
 * 使用 SubString 类型处理方式，检索使用 AND 组合查询
 */
public class SubStringAndIntersectionSearchStrategy extends BaseStrategy {
    private static final String TAG = "SubStringAndIntersectionSearchStrategy";

    public SubStringAndIntersectionSearchStrategy(String filedName, Double boost) {
        this.filedName = filedName;
        this.boost = boost;
        this.textParserName = "SubString";
        this.fieldAnalyzer = new AndAnalyzer();
        this.setFieldAnalyzer(this.fieldAnalyzer);
    }
}

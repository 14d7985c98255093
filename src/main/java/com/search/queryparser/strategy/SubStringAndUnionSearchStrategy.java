/*
 * Configures a search strategy for one field and boost that tokenizes with the "SubString" text
 * parser and joins terms through an OR analyzer; it sets no command here.
 */
package com.search.queryparser.strategy;

import com.search.queryparser.fieldAnalyzer.OrAnalyzer;

/**
 * 针对设置的字段名以及权重， 使用 SubString 类型处理方式， 检索使用 OR 组合查询
 */
public class SubStringAndUnionSearchStrategy extends BaseStrategy {
    private static final String TAG = "SubStringAndUnionSearchStrategy";

    public SubStringAndUnionSearchStrategy(String filedName, Double boost) {
        this.filedName = filedName;
        this.boost = boost;
        this.textParserName = "SubString";
        this.fieldAnalyzer = new OrAnalyzer();
        this.setFieldAnalyzer(this.fieldAnalyzer);
    }
}

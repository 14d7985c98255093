/*
 * Configures a search strategy for one field and boost that tokenizes with the "Default" text
 * parser, joins terms through an OR analyzer and tags its work with the COMMAND_ALBUM_QUERY
 * command.
 */
package com.search.queryparser.strategy;

import com.search.queryparser.fieldAnalyzer.OrAnalyzer;

/**
 * 默认检索策略类，用于设置类中的查询字段名以及权重
 * 使用 Default 类型处理方式，检索使用 OR 组合查询
 */
public class SplitAndUnionSearchStrategy extends BaseStrategy {
    private static final String TAG = "SplitAndIntersectionSearchStrategy";

    public SplitAndUnionSearchStrategy(String filedName, Double boost) {
        this.filedName = filedName;
        this.boost = boost;
        this.textParserName = "Default";
        this.fieldAnalyzer = new OrAnalyzer();
        this.command = "COMMAND_ALBUM_QUERY";
        this.setFieldAnalyzer(this.fieldAnalyzer);
    }
}

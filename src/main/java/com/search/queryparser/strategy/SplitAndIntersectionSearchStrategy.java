/*
 * Configures a search strategy for one field and boost that tokenizes with the "Default" text
 * parser, joins terms through an AND analyzer and tags its work with the COMMAND_SETTING_QUERY
 * command.
 */
package com.search.queryparser.strategy;

import com.search.queryparser.fieldAnalyzer.AndAnalyzer;

/**
 * 默认检索策略类，用于设置类中的查询字段名以及权重
 * 使用 Default 类型处理方式，检索使用 AND 组合查询
 */
public class SplitAndIntersectionSearchStrategy extends BaseStrategy {
    private static final String TAG = "SplitAndIntersectionSearchStrategy";

    public SplitAndIntersectionSearchStrategy(String filedName, Double boost) {
        this.filedName = filedName;
        this.boost = boost;
        this.textParserName = "Default";
        this.fieldAnalyzer = new AndAnalyzer();
        this.command = "COMMAND_SETTING_QUERY";
        this.setFieldAnalyzer(this.fieldAnalyzer);
    }
}

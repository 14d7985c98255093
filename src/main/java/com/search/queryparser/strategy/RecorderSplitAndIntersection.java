/*
 * Configures the base strategy for recorder queries using the Default text parser and an AND field
 * analyzer.
 */
package com.search.queryparser.strategy;

import com.search.queryparser.fieldAnalyzer.AndAnalyzer;

public class RecorderSplitAndIntersection extends BaseStrategy {
    /**
     * boost is unboxed, so a null Double throws.
     */
    public RecorderSplitAndIntersection(String filedName, Double boost) {
        this.filedName = filedName;
        this.boost = boost;
        this.textParserName = "Default";
        AndAnalyzer analyzer = new AndAnalyzer();
        this.fieldAnalyzer = analyzer;
        this.command = "COMMAND_RECORDER_QUERY";
        setFieldAnalyzer(analyzer);
    }
}

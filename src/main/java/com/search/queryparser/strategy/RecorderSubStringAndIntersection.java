/*
 * Configures the base strategy for recorder queries with the SubString text parser and an AND
 * field analyzer.
 */
package com.search.queryparser.strategy;

import com.search.queryparser.fieldAnalyzer.AndAnalyzer;

/**
 * Substring tokenize and AND (intersection) analyze for recorder query.
 */
public class RecorderSubStringAndIntersection extends BaseStrategy {
    /**
     * The analyzer is assigned both to the field and through setFieldAnalyzer, as in the other
     * recorder strategies.
     */
    public RecorderSubStringAndIntersection(String filedName, Double boost) {
        this.filedName = filedName;
        this.boost = boost;
        this.textParserName = "SubString";
        AndAnalyzer analyzer = new AndAnalyzer();
        this.fieldAnalyzer = analyzer;
        this.command = "COMMAND_RECORDER_QUERY";
        setFieldAnalyzer(analyzer);
    }
}

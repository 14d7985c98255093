/*
 * Configures the base strategy for recorder queries: single-character text parsing, with terms
 * joined by an AND field analyzer.
 */
package com.search.queryparser.strategy;

import com.search.queryparser.fieldAnalyzer.AndAnalyzer;

/**
 * Single-char tokenize and AND (intersection) analyze for recorder query.
 */
public class RecorderSingleCharSplitAndIntersection extends BaseStrategy {
    /**
     * boost is unboxed, so it must not be null.
     */
    public RecorderSingleCharSplitAndIntersection(String filedName, Double boost) {
        this.filedName = filedName;
        this.boost = boost;
        this.textParserName = "SingleChar";
        AndAnalyzer analyzer = new AndAnalyzer();
        this.fieldAnalyzer = analyzer;
        this.command = "COMMAND_RECORDER_QUERY";
        setFieldAnalyzer(analyzer);
    }
}

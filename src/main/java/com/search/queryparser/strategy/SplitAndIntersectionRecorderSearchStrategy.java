/*
 * Configures the base strategy with single-character parsing and an AND field analyzer, but sends
 * the album-query command rather than a recorder one.
 */
package com.search.queryparser.strategy;

import com.search.queryparser.fieldAnalyzer.AndAnalyzer;

public class SplitAndIntersectionRecorderSearchStrategy extends BaseStrategy {
    public SplitAndIntersectionRecorderSearchStrategy(String filedName, Double boost) {
        this.filedName = filedName;
        this.boost = boost;
        this.textParserName = "SingleChar";
        AndAnalyzer analyzer = new AndAnalyzer();
        this.fieldAnalyzer = analyzer;
        this.command = "COMMAND_ALBUM_QUERY";
        setFieldAnalyzer(analyzer);
    }
}

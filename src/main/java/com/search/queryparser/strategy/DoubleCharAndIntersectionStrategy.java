/*
 * Configures BaseStrategy with the "DoubleChar" text parser, an AND analyzer and the recorder
 * query command; all processing is inherited.
 */
package com.search.queryparser.strategy;

import com.search.queryparser.fieldAnalyzer.AndAnalyzer;

public class DoubleCharAndIntersectionStrategy extends BaseStrategy {
    public DoubleCharAndIntersectionStrategy(String filedName, Double boost) {
        this.filedName = filedName;
        this.boost = boost;
        this.textParserName = "DoubleChar";
        this.fieldAnalyzer = new AndAnalyzer();
        this.command = "COMMAND_RECORDER_QUERY";
        this.setFieldAnalyzer(this.fieldAnalyzer);
    }
}

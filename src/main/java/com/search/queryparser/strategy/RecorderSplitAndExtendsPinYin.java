/*
 * Reuses the pinyin-extending strategy for recorder queries, swapping the setting-query command
 * and the union relation analyzer for an intersection one.
 */
package com.search.queryparser.strategy;

import com.search.queryparser.RelationAnalyzer.IntersectionRelationAnalyzer;

public class RecorderSplitAndExtendsPinYin extends SplitAndExtendsPinYinSearchStrategy {
    public RecorderSplitAndExtendsPinYin(String filedName, Double boost) {
        super(filedName, boost);
        this.command = "COMMAND_RECORDER_QUERY";
        this.termRelationAnalyzer = new IntersectionRelationAnalyzer();
    }
}

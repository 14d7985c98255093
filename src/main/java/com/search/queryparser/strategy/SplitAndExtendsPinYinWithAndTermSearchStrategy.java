/*
 * Keeps the parent's pinyin-doubled OR expression but replaces the union term relation analyzer
 * with an intersection one.
 */
package com.search.queryparser.strategy;

import com.search.queryparser.RelationAnalyzer.IntersectionRelationAnalyzer;

public class SplitAndExtendsPinYinWithAndTermSearchStrategy extends SplitAndExtendsPinYinSearchStrategy {
    public SplitAndExtendsPinYinWithAndTermSearchStrategy(String filedName, Double boost) {
        super(filedName, boost);
        this.termRelationAnalyzer = new IntersectionRelationAnalyzer();
    }
}

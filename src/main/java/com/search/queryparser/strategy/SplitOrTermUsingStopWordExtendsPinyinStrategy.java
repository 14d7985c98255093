/*
 * Keeps all of the pinyin-extending strategy's setup and, once the superclass constructor has run,
 * overwrites only the command with COMMAND_COMMON_SEARCH.
 */
package com.search.queryparser.strategy;

/**
 * 沿用拼音扩展检索策略，仅将命令设置为 COMMAND_COMMON_SEARCH
 */
public class SplitOrTermUsingStopWordExtendsPinyinStrategy extends SplitAndExtendsPinYinSearchStrategy {

    public SplitOrTermUsingStopWordExtendsPinyinStrategy(String filedName, Double boost) {
        super(filedName, boost);
        this.command = "COMMAND_COMMON_SEARCH";
    }
}

/*
 * Reuses SettingOrSynSearchStrategy with the file synonym command, the DefaultSyn parser and an OR
 * analyzer. These values are assigned after super returns.
 */
package com.search.queryparser.strategy;

import com.search.queryparser.fieldAnalyzer.OrAnalyzer;

/**
 * 表述: 通过原词和同义词两个条件进行搜索
 * */

public class FileOrTermWithSynStrategy extends SettingOrSynSearchStrategy {

    public FileOrTermWithSynStrategy(String filedName, Double boost) {
        super(filedName, boost);
        command = "COMMAND_FILE_SYN_QUERY";
        textParserName = "DefaultSyn";
        fieldAnalyzer = new OrAnalyzer();
    }

}

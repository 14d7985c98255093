/*
 * Lowercases a query and passes it, with EnResourceManager's audio list and the label "AUDIO", to
 * AnalyzerCom.getDicTerm, returning the terms it yields.
 */
package com.search.queryparser.queryanalyzer;

import com.search.dalib.SimpleTerm;
import com.search.queryparser.common.AnalyzerCom;
import com.search.queryparser.init.EnResourceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索关键词中是否含词典内的关键词
 */
public class EnAudioAnalyzer {
    private static final String TAG = "EnAudioAnalyzer";

    /**
     * toLowerCase uses the default locale and throws NullPointerException on a null query. The
     * results are copied into a new mutable list.
     */
    public static List<SimpleTerm> matchKeyPhrase(String query) {
        query = query.toLowerCase();
        List<SimpleTerm> result = new ArrayList<>();
        result.addAll(AnalyzerCom.getDicTerm(query, EnResourceManager.getInstance().getAudioList(), "AUDIO"));
        return result;
    }

}

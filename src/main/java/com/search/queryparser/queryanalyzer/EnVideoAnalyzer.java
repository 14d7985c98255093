/*
 * Lowercases a query and passes it, with EnResourceManager's video list and the label "VIDEO", to
 * AnalyzerCom.getDicTerm, returning the terms it yields.
 */
package com.search.queryparser.queryanalyzer;

import com.search.dalib.SimpleTerm;
import com.search.queryparser.common.AnalyzerCom;
import com.search.queryparser.init.EnResourceManager;

import java.util.ArrayList;
import java.util.List;

public class EnVideoAnalyzer {
    private static final String TAG = "EnVideoAnalyzer";

    /**
     * A null query throws at toLowerCase, and the returned list is newly created.
     */
    public static List<SimpleTerm> matchKeyPhrase(String query) {
        query = query.toLowerCase();
        List<SimpleTerm> result = new ArrayList<>();
        result.addAll(AnalyzerCom.getDicTerm(query, EnResourceManager.getInstance().getVideoList(), "VIDEO"));
        return result;
    }

}

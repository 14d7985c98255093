/*
 * Lowercases a query and passes it, with EnResourceManager's recent-time list and the label
 * "LATEST", to AnalyzerCom.getDicTerm, returning the terms it yields.
 */
package com.search.queryparser.queryanalyzer;

import com.search.dalib.SimpleTerm;
import com.search.queryparser.common.AnalyzerCom;
import com.search.queryparser.init.EnResourceManager;

import java.util.ArrayList;
import java.util.List;

public class EnRecentTimeAnalyzer {
    private static final String TAG = "EnRecentTimeAnalyzer";

    /**
     * toLowerCase uses the default locale, so case folding can vary with the device's language
     * setting.
     */
    public static List<SimpleTerm> matchKeyPhrase(String query) {
        query = query.toLowerCase();
        List<SimpleTerm> result = new ArrayList<>();
        result.addAll(AnalyzerCom.getDicTerm(query, EnResourceManager.getInstance().getRecentTimeList(), "LATEST"));
        return result;
    }

}

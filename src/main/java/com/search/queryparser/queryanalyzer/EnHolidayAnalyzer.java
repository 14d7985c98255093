/*
 * Lowercases a query and passes it, with the holiday regex patterns from EnResourceManager and the
 * label "holiday", to AnalyzerCom.getDicTerm.
 */
package com.search.queryparser.queryanalyzer;

import com.search.dalib.SimpleTerm;
import com.search.queryparser.common.AnalyzerCom;
import com.search.queryparser.init.EnResourceManager;

import java.util.ArrayList;
import java.util.List;

public class EnHolidayAnalyzer {
    private static final String TAG = "EnHolidayAnalyzer";

    public static List<SimpleTerm> matchKeyPhrase(String query) {
        query = query.toLowerCase();
        List<SimpleTerm> result = new ArrayList<>();
        // Copies the patterns into a new list, so getDicTerm never receives the manager's own
        // collection. The label is lowercase, unlike the labels in the sibling analyzers.
        List<java.util.regex.Pattern> list = new ArrayList<>(EnResourceManager.getInstance().getHolidaysPattern());
        result.addAll(AnalyzerCom.getDicTerm(query, list, "holiday"));
        return result;
    }
}

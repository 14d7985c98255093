/*
 * Lowercases a query and passes it, with EnResourceManager's document list and the label
 * "DOCUMENT", to AnalyzerCom.getDicTerm, returning the terms it yields.
 */
package com.search.queryparser.queryanalyzer;

import com.search.dalib.SimpleTerm;
import com.search.queryparser.common.AnalyzerCom;
import com.search.queryparser.init.EnResourceManager;

import java.util.ArrayList;
import java.util.List;

public class EnDocumentAnalyzer {
    private static final String TAG = "EnDocumentAnalyzer";

    /**
     * The returned list is a fresh ArrayList, so the caller may modify it freely.
     */
    public static List<SimpleTerm> matchKeyPhrase(String query) {
        query = query.toLowerCase();
        List<SimpleTerm> result = new ArrayList<>();
        result.addAll(AnalyzerCom.getDicTerm(query, EnResourceManager.getInstance().getDocList(), "DOCUMENT"));
        return result;
    }

}

/*
 * Lowercases a query and passes it, with EnResourceManager's photo list and the label "PHOTO", to
 * AnalyzerCom.getDicTerm, returning the terms it yields.
 */
package com.search.queryparser.queryanalyzer;

import com.search.dalib.SimpleTerm;
import com.search.queryparser.common.AnalyzerCom;
import com.search.queryparser.init.EnResourceManager;

import java.util.ArrayList;
import java.util.List;

public class EnPhotoAnalyzer {
    private static final String TAG = "EnPhotoAnalyzer";

    /**
     * Results are gathered into a new ArrayList, so the caller owns the returned list.
     */
    public static List<SimpleTerm> matchKeyPhrase(String query) {
        query = query.toLowerCase();
        List<SimpleTerm> result = new ArrayList<>();
        result.addAll(AnalyzerCom.getDicTerm(query, EnResourceManager.getInstance().getPhotoList(), "PHOTO"));
        return result;
    }

}

/*
 * Lowercases a query and passes it, with EnResourceManager's download list and the label
 * "DOWNLOAD", to AnalyzerCom.getDicTerm, returning the terms it yields.
 */
package com.search.queryparser.queryanalyzer;

import com.search.dalib.SimpleTerm;
import com.search.queryparser.common.AnalyzerCom;
import com.search.queryparser.init.EnResourceManager;

import java.util.ArrayList;
import java.util.List;

public class EnDownlandAnalyzer {
    private static final String TAG = "EnDownlandAnalyzer";

    /**
     * A null query throws NullPointerException at toLowerCase, before any lookup is made.
     */
    public static List<SimpleTerm> matchKeyPhrase(String query) {
        query = query.toLowerCase();
        List<SimpleTerm> result = new ArrayList<>();
        result.addAll(AnalyzerCom.getDicTerm(query, EnResourceManager.getInstance().getDownloadList(), "DOWNLOAD"));
        return result;
    }

}

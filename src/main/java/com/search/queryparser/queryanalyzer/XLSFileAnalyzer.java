/*
 * Lowercases a query and returns, as a new list, the dictionary terms AnalyzerCom.getDicTerm finds
 * in it against EnResourceManager's XLS list under the "XLS" label.
 */
package com.search.queryparser.queryanalyzer;

import com.search.dalib.SimpleTerm;
import com.search.queryparser.common.AnalyzerCom;
import com.search.queryparser.init.EnResourceManager;

import java.util.ArrayList;
import java.util.List;

public class XLSFileAnalyzer {
    private static final String TAG = XLSFileAnalyzer.class.getSimpleName();

    //搜索包含的关键词汇
    public static List<SimpleTerm> matchKeyPhrase(String query) {
        // Lowercasing means only the lowercase text of the query is matched against the list.
        query = query.toLowerCase();
        List<SimpleTerm> resultList = new ArrayList<>();
        List<SimpleTerm> simpleTerms = AnalyzerCom.getDicTerm(query, EnResourceManager.getInstance().getXLSList(), "XLS");
        resultList.addAll(simpleTerms);
        return resultList;
    }
}

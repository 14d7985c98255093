/*
 * Declares one operation that joins a list of candidate strings into a single expression string.
 */
package com.search.queryparser.RelationAnalyzer;

import java.util.List;

public interface IRelationAnalyzer {

    String analyse(List<String> candidateList);

}

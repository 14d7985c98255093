/*
 * Contract for turning a term list into an expression whose placeholders start at startOrder.
 */
package com.search.queryparser.fieldAnalyzer;

import com.search.queryparser.textparser.TermList;

import java.util.List;

public interface IFieldAnalyzer {
    String analyse(List<TermList.TermInfo> list, int startOrder);
}

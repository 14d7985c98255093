/*
 * Joins candidates into one OR expression, wrapping each in brackets, so the list [a, b] becomes
 * (a)|(b).
 */
package com.search.queryparser.RelationAnalyzer;

import android.text.TextUtils;

import java.util.List;

public class UnionRelationAnalyzer implements IRelationAnalyzer {

    @Override
    public String analyse(List<String> candidateList) {
        StringBuilder result = new StringBuilder();
        for (String candidate : candidateList) {
            // The separator goes before every candidate except the first, because the builder is
            // still empty only on the first pass; an empty list yields "".
            if (!TextUtils.isEmpty(result.toString())) {
                result.append('|');
            }
            result.append('(').append(candidate).append(')');
        }
        return result.toString();
    }

}

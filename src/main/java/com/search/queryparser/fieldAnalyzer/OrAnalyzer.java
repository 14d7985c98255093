/*
 * Turns a term list into an OR expression of numbered placeholders, one per term, joined by '|'.
 */
package com.search.queryparser.fieldAnalyzer;

import android.text.TextUtils;

import com.search.queryparser.textparser.TermList;

import java.util.List;

public class OrAnalyzer implements IFieldAnalyzer {

    @Override
    public String analyse(List<TermList.TermInfo> list, int startOrder) {
        StringBuilder sql = new StringBuilder();

        // Three terms with startOrder 0 give "$0|$1|$2".
        for (int i = 0; i < list.size(); i ++) {

            if (!TextUtils.isEmpty(sql.toString())) {
                sql.append('|');
            }

            sql.append('$').append(i + startOrder);

        }

        String sqlStr = sql.toString();
        // An empty list builds no text, so the result is null rather than an empty string.
        return TextUtils.isEmpty(sqlStr) ? null : sqlStr;
    }
}

/*
 * Builds an OR expression of "$n" placeholders, one for every term whose type is not "key", where
 * n is the term's list index plus position.
 */
package com.search.queryparser.normalizer;

import android.text.TextUtils;

import com.search.queryparser.fieldAnalyzer.IFieldAnalyzer;
import com.search.queryparser.textparser.TermList;

import java.util.List;

public class OrNewAnalyzer implements IFieldAnalyzer {

    @Override
    public String analyse(List<TermList.TermInfo> t, int position) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < t.size(); ++i) {
            if (!t.get(i).getmTermType().equals("key")) {
                if (!TextUtils.isEmpty(s.toString())) {
                    s.append('|');
                }
                s.append('$');
                s.append(i + position);
            }
        }

        String field = s.toString();
        // For term types [key, word, word] and position 5, the result is "$6|$7". An empty list,
        // or one made only of "key" terms, gives null.
        if (TextUtils.isEmpty(field))
            return null;
        return field;
    }
}

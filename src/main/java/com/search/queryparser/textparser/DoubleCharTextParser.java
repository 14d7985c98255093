/*
 * Breaks text into overlapping two-character terms, each with importance 1.0, for both query term
 * lists and index term lists. Both string methods return null for null or empty input, optionally
 * normalize, and then slide a two-wide window one character at a time, recording the start offset
 * as the position. The stream variants read the whole stream into a string and delegate.
 * Normalization strips spaces, converts to simplified form and lowercases.
 */
package com.search.queryparser.textparser;

import android.os.Bundle;

import com.search.queryparser.base.IStream;
import com.search.queryparser.utils.QpLog;
import com.search.queryparser.utils.TextUtils;

import java.util.List;

/**
 * DoubleCharTextParser: splits text into overlapping two-character terms
 */

public class DoubleCharTextParser implements ITextParser {
    private static final String TAG = DoubleCharTextParser.class.getSimpleName();
    private final static double IMPORTANCE = 1.0;

    @Override
    public TermList analyze(String str, String fieldname, boolean shouldRepeat, boolean isSplit, String postFixType, Bundle extras) {
        TermList termList;
        if (TextUtils.isEmpty(str)) {
            QpLog.w(TAG, "analyze input text is null ");
            return null;
        }

        // The shouldRepeat flag is what turns on normalization; isSplit, postFixType and extras
        // are never read.
        if (shouldRepeat)
            str = normalize(str);

        String q;

        termList = new TermList();
        // A single character forms no pair, so it is added alone at position 0; for "abc" the loop
        // instead yields "ab" at 0 and "bc" at 1. If normalization strips every character, an
        // empty list is returned rather than null.
        if (str.length() == 1) {
            termList.addTerm(str, 0, fieldname, IMPORTANCE);
        }

        for (int pos = 0; pos < str.length() - 1; ++pos) {
            q = str.substring(pos, pos + 2);
            termList.addTerm(q, pos, fieldname, IMPORTANCE);
        }
        return termList;
    }

    @Override
    public IndexTermList analyzeIndex(String text, boolean isNormalized, Bundle extras) {
        if (TextUtils.isEmpty(text)) {
            QpLog.w(TAG, "analyzeIndex input text is null ");
            return null;
        }

        if (isNormalized)
            text = normalize(text);

        IndexTermList list = new IndexTermList();
        if (text.length() == 1)
            list.addTerm(text, 0);

        for (int pos = 0; pos < text.length() - 1; ++pos) {
            list.addTerm(text.substring(pos, pos + 2), pos);
        }
        return list;
    }

    @Override
    public List<String> split(String text) {
        return null;
    }

    @Override
    public List<String> split(IStream input_stream, int limit_len,
                              List<String> output) {
        return null;
    }

    @Override
    public TermList analyze(IStream input_stream, String field_name,
                            boolean shouldRepeat, Bundle extras) {
        String str = TextUtils.StreamToString(input_stream);
        // isSplit is passed as true and postFixType as empty, though the string overload reads
        // neither.
        return analyze(str, field_name, shouldRepeat, true, "", extras);
    }

    @Override
    public IndexTermList analyzeIndex(IStream input_stream, boolean shouldRepeat, Bundle extras) {
        String str = TextUtils.StreamToString(input_stream);
        return analyzeIndex(str, shouldRepeat, extras);
    }

    @Override
    public String normalize(String text) {
        String sText = TextUtils.removeSpace(text);
        String resultText = TextUtils.toSimplified(sText);
        // If toSimplified gives null, the space-stripped text is lowercased instead, and an empty
        // string is returned when that is null too.
        return resultText == null ? (sText != null ? sText.toLowerCase() : "") : resultText.toLowerCase();
    }

    @Override
    public TermList merge(TermList input) {
        return null;
    }
}

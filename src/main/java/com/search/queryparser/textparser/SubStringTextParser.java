/*
 * Turns text into substring terms for prefix-style matching. A query has its whitespace removed,
 * goes through QueryParser.normalize, is lowercased and is cut to its first six characters, which
 * become one term at position 0. An index document gets the same cleanup and then yields every
 * substring of one to six characters at each start position, so a query's cut prefix is equal to
 * one of them whenever the document holds it. Stream indexing reads all lines and reuses the
 * string path.
 */
package com.search.queryparser.textparser;

import android.os.Bundle;

import com.search.queryparser.QueryParser;
import com.search.queryparser.base.IStream;
import com.search.queryparser.utils.QpLog;
import com.search.queryparser.utils.TextUtils;

import java.util.List;

public class SubStringTextParser implements ITextParser {

    private static final String TAG = SubStringTextParser.class.getSimpleName();
    /**
     * Shared by query truncation and index substring length; if the query limit exceeded the index
     * limit, long queries would equal no index term.
     */
    private static final int MAX_CHAR_LENGTH = 6;
    private static final double DEFAULT_TERM_WEIGHT = 6.6;

    @Override
    public TermList analyze(final String query, final String fieldName, final boolean isChinese,
        final boolean isOption, final String expandType, final Bundle queryConfig) {
        // normalize the input query

        // step 1 : remove all whitespace.
        String fixedPun = query.replaceAll("\\s*", "");
        // The \s class in the line above does not cover the full-width space U+3000, so it is
        // removed separately here.
        fixedPun = fixedPun.replace("　", ""); // some inputs might have 全角 spaces.
        if (TextUtils.isEmpty(fixedPun)) {
            QpLog.d(TAG, "text after normalize [" + QpLog.PII(fixedPun) + "] is empty");
            return null;
        }

        String normQuery = QueryParser.normalize(fixedPun);
        if (normQuery == null) {
            QpLog.w(TAG, "normalize returned null, cannot continue");
            return null;
        }

        // step 2 : lower case.
        normQuery = normQuery.toLowerCase();

        // step 3 : keep at most the first 6 characters.
        int resultLength = Math.min(normQuery.length(), MAX_CHAR_LENGTH);
        // With "Hello World Foo", whitespace removal gives "HelloWorldFoo"; if normalization
        // leaves it unchanged, lowercasing and the cut give "hellow".
        normQuery = normQuery.substring(0, resultLength);

        // step 4 : add to term list.
        TermList termList = new TermList();
        termList.addTerm(normQuery, 0, fieldName, DEFAULT_TERM_WEIGHT);
        return termList;
    }

    @Override
    public TermList analyze(final IStream inputStream, final String fieldName, final boolean isChinese,
        final Bundle queryConfig) {
        return null;
    }

    /**
     * Only strips whitespace; unlike analyze it calls neither QueryParser.normalize nor
     * toLowerCase.
     */
    @Override
    public String normalize(final String text) {
        // remove all whitespace.
        String fixedPun = text.replaceAll("\\s*", "");
        fixedPun = fixedPun.replace("　", ""); // some inputs might have 全角 spaces.
        return fixedPun;
    }

    @Override
    public TermList merge(final TermList terms) {
        return null;
    }

    @Override
    public List<String> split(final String text) {
        return null;
    }

    @Override
    public List<String> split(final IStream inputStream, final int limit, final List<String> leftover) {
        return null;
    }

    @Override
    public IndexTermList analyzeIndex(final String indexDoc, final boolean isInputChinese, final Bundle queryConfig) {
        if (indexDoc == null) {
            QpLog.w(TAG, "null input text");
            return null;
        }

        // 1. remove all whitespace from the index doc.
        String normQuery = indexDoc.replaceAll("\\s*", "").replace("　", "");
        // A document of only whitespace gives null rather than an empty list.
        if (normQuery.isEmpty()) {
            QpLog.w(TAG, "input text after normalize is empty");
            return null;
        }

        // 2. normalize it before proceeding with it.
        normQuery = QueryParser.normalize(normQuery);
        if (normQuery == null) {
            QpLog.w(TAG, "normalize returned null, cannot continue");
            return null;
        }

        // 3. lower case.
        normQuery = normQuery.toLowerCase();
        IndexTermList indexTermList = new IndexTermList();
        int size = normQuery.length();

        // 4. split by maximum six length of characters.
        for (int k = 0; k < size; ) {
            // For each start k the builder grows one character per step and each prefix is added
            // before the next character is appended, so "abc" yields "a","ab","abc" at 0, "b","bc"
            // at 1 and "c" at 2. The start stops at min(size, k+6), so no term is longer than six.
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(normQuery.charAt(k));
            int endRange = Math.min(size, k + MAX_CHAR_LENGTH);
            for (int t = k + 1; t <= endRange; t++) {
                indexTermList.addTerm(stringBuilder.toString(), k, DEFAULT_TERM_WEIGHT);
                if (t < endRange) {
                    stringBuilder.append(normQuery.charAt(t));
                }
            }
            k++;
        }
        return indexTermList;
    }

    @Override
    public IndexTermList analyzeIndex(final IStream inputStream, final boolean isBrowserScenario, final Bundle queryConfig) {
        if (inputStream == null) {
            QpLog.e(TAG, "Stream is NULL!");
            return null;
        }

        // Lines are joined with no separator and close runs in finally; whitespace and
        // normalization then happen on the joined text.
        try {
            inputStream.open();
            String s = inputStream.readLine();
            StringBuilder sb = new StringBuilder("");
            while (s != null) {
                sb.append(s);
                s = inputStream.readLine();
            }
            if (sb.length() == 0) {
                QpLog.e(TAG, "test read from stream is NULL!");
                return null;
            }

            return analyzeIndex(sb.toString(), isBrowserScenario, queryConfig);

        } finally {
            inputStream.close();
        }
    }
}

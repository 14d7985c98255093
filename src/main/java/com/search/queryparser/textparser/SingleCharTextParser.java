/*
 * Splits text into one-character terms for both queries and index documents. Each path strips the
 * listed symbols, lowercases, then emits every remaining character with its index in the stripped
 * text. The stream variants read all lines into one string and hand it to the string variants.
 * Empty input gives null.
 */
package com.search.queryparser.textparser;

import android.os.Bundle;

import com.search.queryparser.base.IStream;
import com.search.queryparser.utils.QpLog;
import com.search.queryparser.utils.TextUtils;

public class SingleCharTextParser extends BaseTextParser {

    private static final String TAG = SingleCharTextParser.class.getSimpleName();
    /**
     * Every query term gets this weight; index terms are added without a weight.
     */
    private static final double recorderTermWeight  = 0.1;
    /**
     * A character class with ASCII and full-width punctuation, newline and the plain space; tabs
     * and carriage returns are not in it and stay in the text.
     */
    private static final String symbolsRegEx = "[\n`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。， 、？]";

    @Override
    public TermList analyze(final String inputText, final String fieldName, final boolean isChinese,
                            boolean isBrowser, final String expandTypes, final Bundle queryConfig) {
        TermList resultList = new TermList();
        // Only the raw input is checked, so "!?" strips to "" and yields an empty TermList, not
        // null. For "a,B" the text becomes "ab", giving "a" at 0 and "b" at 1.
        if (!TextUtils.isEmpty(inputText)) {
            // replace symbols
            String text = inputText.replaceAll(symbolsRegEx, "").toLowerCase();
            QpLog.d(TAG, "input text after replace symbols: " + text);
            for (int i = 0; i < text.length(); i++) {
                // Splits by UTF-16 unit, so a character outside the basic plane becomes two terms.
                resultList.addTerm(text.substring(i, i+1), i, fieldName, recorderTermWeight);
            }
        } else {
            QpLog.e(TAG, "input text is null!");
            return null;
        }
        return resultList;
    }

    @Override
    public TermList analyze(final IStream inputStream, final String fieldName, final boolean isChinese,
                            final Bundle queryConfig) {
        String sData = iStreamToString(inputStream);
        return analyze(sData, fieldName, isChinese, false, null, queryConfig);
    }

    @Override
    public IndexTermList analyzeIndex(final String indexDoc, final boolean isBrowser, final Bundle queryConfig) {
        // Unlike analyze, the log masks the text through QpLog.PII, and it is taken before
        // lowercasing.
        if (indexDoc != null && indexDoc.length() != 0) {
            String inputText = indexDoc.replaceAll(symbolsRegEx, "");
            QpLog.d(TAG, "input text after replace symbols: " + QpLog.PII(inputText));
            inputText = inputText.toLowerCase();

            IndexTermList resultList = new IndexTermList();
            for (int i = 0; i < inputText.length(); i++) {
                resultList.addTerm(inputText.substring(i, i+1), i);
            }
            return resultList;

        } else {
            QpLog.e(TAG, "input text is null!");
            return null;
        }
    }

    @Override
    public IndexTermList analyzeIndex(final IStream inputStream, final boolean isBrowser, final Bundle queryConfig) {
        String sData = iStreamToString(inputStream);
        // A null string from the stream is caught by analyzeIndex's null check and gives null.
        return analyzeIndex(sData, isBrowser, queryConfig);
    }

    public SingleCharTextParser() {
        QpLog.d(TAG, String.format("Start to create textParser[%s]",
                    SingleCharTextParser.class.getSimpleName()));
    }

    /**
     * Convert stream to a string data.
     * @param inputStream
     * @return a string, or null if the stream is null or nothing was read.
     */
    private String iStreamToString(IStream inputStream) {
        // Lines are appended back to back with nothing between them; close runs in finally on
        // every exit, including the early null return.
        if (inputStream == null) {
            QpLog.e(TAG, "Stream is NULL!");
            return null;
        }
        try {
            inputStream.open();
            StringBuilder sb = new StringBuilder();
            String s = inputStream.readLine();
            while (s != null) {
                sb.append(s);
                s = inputStream.readLine();
            }
            if (sb.length() == 0) {
                QpLog.e(TAG, "test read from stream is NULL!");
                return null;
            }

            return sb.toString();

        } finally {
            inputStream.close();
        }
    }
}

/*
 * Tokenizes text for query and index use by handing work to the base parser. Query analysis passes
 * through unchanged, while index analysis optionally normalizes and then splits under the album
 * index command.
 */
package com.search.queryparser.textparser;

import android.os.Bundle;

import com.search.queryparser.utils.QpLog;

/**
 * DefaultTextParser
 */

public class DefaultTextParser extends BaseTextParser {
    private static final String TAG = DefaultTextParser.class.getSimpleName();

    public DefaultTextParser() {
        QpLog.d(TAG, String.format("Start to create textParser[%s]", DefaultTextParser.class.getSimpleName()));
    }

    /***
     * analyze text to termlist
     */
    @Override
    public TermList analyze(String text, String fieldName, boolean shouldRepeat, boolean isSplit, String postFixType, Bundle extras) {
        return super.analyze(text, fieldName, shouldRepeat, isSplit, postFixType, extras);
    }

    /***
     * analyze text to IndexList
     */
    @Override
    public IndexTermList analyzeIndex(String text, boolean isNormalized, Bundle extras) {
        // Normalization is done here, before the base split, so the base gets normalized text
        // together with the same flag.
        if (isNormalized) {
            text = normalize(text);
        }
        return super.SplitAndAnalyzeIndex(text, isNormalized, "COMMAND_ALBUM_INDEX");
    }
}

/*
 * Uses BaseTextParser unchanged, except that queries are always analyzed with COMMAND_ALBUM_QUERY
 * and index text goes straight to batched analysis with COMMAND_NOSTOP_INDEX, skipping the
 * normalize step.
 */
package com.search.queryparser.textparser;

import android.os.Bundle;

import com.search.queryparser.utils.QpLog;

public class DefaultNoStopTextParser extends BaseTextParser {

    private static final String TAG = DefaultTextParser.class.getSimpleName();

    public DefaultNoStopTextParser() {
        QpLog.d(TAG, String.format("Start to create textParser[%s]", DefaultTextParser.class.getSimpleName()));
    }

    @Override
    public TermList analyze(String str, String field, boolean silence, boolean filterStopWords, String vocabularyId, Bundle extra) {
        // Any vocabularyId the caller passes is replaced by COMMAND_ALBUM_QUERY.
        return super.analyze(str, field, silence, filterStopWords, "COMMAND_ALBUM_QUERY", extra);
    }

    @Override
    public IndexTermList analyzeIndex(String str, boolean searchType, Bundle extra) {
        return super.SplitAndAnalyzeIndex(str, searchType, "COMMAND_NOSTOP_INDEX");
    }
}

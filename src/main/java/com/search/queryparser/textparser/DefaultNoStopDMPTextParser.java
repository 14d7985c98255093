/*
 * Query and index parser that first passes the text through
 * BeforeAnalyzerDeal.removeSAndCorrectWords and then reuses BaseTextParser, with a fixed analyzer
 * command whatever the caller chooses.
 */
package com.search.queryparser.textparser;

import android.os.Bundle;

import com.search.queryparser.utils.BeforeAnalyzerDeal;
import com.search.queryparser.utils.QpLog;

public class DefaultNoStopDMPTextParser extends BaseTextParser {

    private static final String TAG = DefaultNoStopDMPTextParser.class.getSimpleName();

    public DefaultNoStopDMPTextParser() {
        QpLog.d(TAG, String.format("Start to create textParser[%s]",
                DefaultNoStopDMPTextParser.class.getSimpleName()));
    }
    
    @Override
    public TermList analyze(String str, String field, boolean silence, boolean filterStopWords, String vocabularyId, Bundle extra) {
        str = BeforeAnalyzerDeal.removeSAndCorrectWords(str);
        // The vocabularyId argument is replaced by COMMAND_ALBUM_QUERY.
        return super.analyze(str, field, silence, filterStopWords, "COMMAND_ALBUM_QUERY", extra);
    }

    @Override
    public IndexTermList analyzeIndex(String str, boolean searchType, Bundle extra) {
        String text = BeforeAnalyzerDeal.removeSAndCorrectWords(str);
        // Goes straight to the batching entry point, so the base analyzeIndex's normalize step is
        // not applied.
        return super.SplitAndAnalyzeIndex(text, searchType, "COMMAND_NOSTOP_INDEX");
    }

}

/*
 * Builds index terms by optionally normalizing the text and then having the base parser split and
 * analyze it under the recorder query command.
 */
package com.search.queryparser.textparser;

import android.os.Bundle;

public class NormalizedTimeTextParser extends BaseTextParser {

    /***
     * analyze text to IndexList
     */
    @Override
    public IndexTermList analyzeIndex(String text, boolean isNormalized,
                                      Bundle extras) {
        if (isNormalized) {
            text = normalize(text);
        }

        return super.SplitAndAnalyzeIndex(text, isNormalized, "COMMAND_RECORDER_QUERY");
    }

}

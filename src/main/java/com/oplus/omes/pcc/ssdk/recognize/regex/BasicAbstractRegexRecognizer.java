/*
 * Prunes a list of MatchedText in place against a RecognizedConfig. checkDataType drops entries
 * that MatchedTextUtils rejects for the configured data type and constraint relation.
 * fieldValueFilter hands the list to MatchedTextUtils.filterFieldValues.
 */
package com.oplus.omes.pcc.ssdk.recognize.regex;

import com.oplus.omes.pcc.ssdk.entity.MatchedText;
import com.oplus.omes.pcc.ssdk.entity.RecognizedConfig;
import com.oplus.omes.pcc.ssdk.util.MatchedTextUtils;

import java.util.Iterator;
import java.util.List;

public abstract class BasicAbstractRegexRecognizer {
    // check data type
    public void checkDataType(List<MatchedText> matchedTextList, RecognizedConfig recognizedConfig) {
        // A null config, or a null or empty list, leaves the list untouched.
        if (null == recognizedConfig || null == matchedTextList || matchedTextList.size() < 1) {
            return;
        }

        // An explicit Iterator lets entries be removed during the walk without a
        // ConcurrentModificationException.
        Iterator<MatchedText> iterator = matchedTextList.iterator();
        while (iterator.hasNext()) {
            MatchedText matchedText = iterator.next();
            boolean checkResult = MatchedTextUtils.matchesDataType(matchedText, recognizedConfig.getRecognizeParam().getDataType(), recognizedConfig.getRecognizeParam().getDataConstraintsRelation());
            if (!checkResult) {
                iterator.remove();
            }
        }
    }

    // match result filter
    public boolean fieldValueFilter(List<MatchedText> recognizedList, RecognizedConfig recognizedConfig) {
        if (null != recognizedList && recognizedList.size() >= 1) {
            MatchedTextUtils.filterFieldValues(recognizedList, recognizedConfig);
        }
        // Returns true whether or not anything was filtered, and even for a null or empty list.
        return true;
    }
}

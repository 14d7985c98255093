/*
 * Regex recognizer that lets its pattern run only when SegmentUtils.extract with SegmentEnum.CN
 * gives a non-empty string for the input. It accepts every match without further checks, and the
 * regex work and config come from WrapRegexRecognizer.
 */
package com.oplus.omes.pcc.ssdk.recognize.regex.degree;

import com.oplus.omes.pcc.ssdk.constant.SegmentEnum;
import com.oplus.omes.pcc.ssdk.core.RecognizeContext;
import com.oplus.omes.pcc.ssdk.entity.MatchedText;
import com.oplus.omes.pcc.ssdk.entity.RecognizedConfig;
import com.oplus.omes.pcc.ssdk.recognize.regex.WrapRegexRecognizer;
import com.oplus.omes.pcc.ssdk.util.SegmentUtils;
import com.oplus.omes.pcc.ssdk.util.StringUtil2;

public class CnDegreeRegexRecognizer extends WrapRegexRecognizer {

    @Override
    public boolean checkAfterRegex(MatchedText matchedText, String originalText) {
        // Every match passes, so a result depends only on the pre-check and the regex.
        return true;
    }

    @Override
    public boolean checkBeforeRegex(String originalText, RecognizeContext recognizeContext) {
        String beforeSegment = SegmentUtils.extract(originalText, SegmentEnum.CN);
        // A null or empty segment, as judged by StringUtil2.isEmpty, returns false.
        return !StringUtil2.isEmpty(beforeSegment);
    }

    public CnDegreeRegexRecognizer(RecognizedConfig recognizedConfig) {
        super(recognizedConfig);
    }
}

package com.oplus.omes.pcc.ssdk.recognize;

import com.oplus.omes.pcc.ssdk.constant.RecognizerDataTypeEnum;
import com.oplus.omes.pcc.ssdk.core.RecognizeContext;

import java.util.List;

/**
 * Identification interface
 */
public interface Recognizer {

    /**
     * Implementations shown here return MatchedText items whose positions are shifted by start.
     */
    List recognize(String text, int start, RecognizeContext recognizeContext);

    /**
     * Defaults to DATA; FieldNameRecognizer overrides this with FIELD_AND_DATA.
     */
    default RecognizerDataTypeEnum getType() {
        return RecognizerDataTypeEnum.DATA;
    }

    /**
     * Pre-characteristic judgment, used to judge whether the input text is sensitive, if not, skip the matching steps after it.
     *
     * @param text Input plain text.
     * @return If it is true, it means that the identification operation is needed. When false, the identification has nothing to do and directly skips.
     */
    boolean matched(String text);
}

/*
 * Wraps another Recognizer and passes matched and recognize straight through to it while reporting
 * the FIELD_AND_DATA type. It also adds checkFieldNames, which accepts or rejects a field name
 * using positive and negative name lists.
 */
package com.oplus.omes.pcc.ssdk.recognize.regex;

import com.oplus.omes.pcc.ssdk.constant.RecognizerDataTypeEnum;
import com.oplus.omes.pcc.ssdk.core.RecognizeContext;
import com.oplus.omes.pcc.ssdk.entity.MatchedText;
import com.oplus.omes.pcc.ssdk.recognize.Recognizer;

import java.util.List;

public class FieldNameRecognizer implements Recognizer {

    /*** positive field */
    private String[] positiveNames;
    /*** negative fields */
    private String[] negativeNames;

    private Recognizer delegate;

    public FieldNameRecognizer(Recognizer delegate, String[] negativeNames, String[] positiveNames) {
        this.delegate = delegate;
        this.negativeNames = negativeNames;
        this.positiveNames = positiveNames;
    }

    /**
     * The positive list wins. A name in both lists returns true, a name in neither returns true,
     * and only a name found solely among the negative names returns false. A null array is
     * skipped.
     */
    public boolean checkFieldNames(String fieldName) {
        if (positiveNames != null) {
            for (String name : positiveNames) {
                if (name.equals(fieldName)) {
                    return true;
                }
            }
        }
        if (negativeNames != null) {
            for (String name : negativeNames) {
                if (name.equals(fieldName)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public RecognizerDataTypeEnum getType() {
        // Overrides the interface default of DATA, so callers treat this recognizer as covering
        // field names as well as data.
        return RecognizerDataTypeEnum.FIELD_AND_DATA;
    }

    @Override
    public boolean matched(String text) {
        return delegate.matched(text);
    }

    @Override
    public List<MatchedText> recognize(String text, int start, RecognizeContext recognizeContext) {
        return delegate.recognize(text, start, recognizeContext);
    }
}

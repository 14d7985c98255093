/*
 * Adds checks around the scan that AbstractRegexRecognizer performs. checkBeforeRegex can skip the
 * scan, checkAfterRegex prunes each match using the full input text, and a recognize callback,
 * when set, prunes further. Subclasses supply the two checks, and the result list from the scan is
 * filtered in place.
 */
package com.oplus.omes.pcc.ssdk.recognize.regex;

import com.oplus.omes.pcc.ssdk.core.RecognizeContext;
import com.oplus.omes.pcc.ssdk.entity.MatchedText;
import com.oplus.omes.pcc.ssdk.entity.RecognizedConfig;

import java.util.ArrayList;
import java.util.List;

public abstract class WrapRegexRecognizer extends AbstractRegexRecognizer {

    public WrapRegexRecognizer() {
    }

    public WrapRegexRecognizer(RecognizedConfig recognizedConfig) {
        super(recognizedConfig);
    }

    @Override
    public List<MatchedText> recognize(String text, int start, RecognizeContext recognizeContext) {
        // Pre-identification and judgment
        if (!checkBeforeRegex(text, recognizeContext)) {
            // A rejected text gives an empty, modifiable list rather than null.
            return new ArrayList<>(0);
        }
        // regular expression recognition
        List<MatchedText> recognizeResultList = super.recognize(text, start, recognizeContext);

        // Post-identification check
        if (recognizeResultList != null && recognizeResultList.size() > 0) {
            // Each match is judged together with the whole input text, not just its own span.
            recognizeResultList.removeIf(matchedText -> !checkAfterRegex(matchedText, text));
        }

        // Result filtering
        if (recognizeResultList != null && recognizeResultList.size() > 0) {
            // Once there are matches, the config and its recognize param are dereferenced here, so
            // both must be set by then. A null callback skips this stage.
            if (getRecognizedConfig().getRecognizeParam().getRecognizeCallback() != null) {
                recognizeResultList.removeIf(matchedText -> !getRecognizedConfig().getRecognizeParam().getRecognizeCallback().recognizeCallback(matchedText, text));
            }
        }
        return recognizeResultList;
    }


    @Override
    public void setRecognizedConfig(RecognizedConfig recognizedConfig) {
        // Only forwards to the parent; it adds no behaviour.
        super.setRecognizedConfig(recognizedConfig);
    }

    /**
     * Pre-identification check
     */
    public abstract boolean checkBeforeRegex(String text, RecognizeContext recognizeContext);


    /**
     * Post-recognition check
     */
    public abstract boolean checkAfterRegex(MatchedText matchedText, String text);

}

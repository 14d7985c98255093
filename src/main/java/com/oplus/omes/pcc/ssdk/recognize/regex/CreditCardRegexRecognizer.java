/*
 * Finds credit card numbers with the same three steps as the bank card recognizer. Text shorter
 * than 13 characters is rejected. The parent's regex matches are then kept only when their
 * whitespace-free text passes CardNumberValidator.isValid, and then only when the optional
 * recognize callback accepts them. An empty parent result becomes a new empty list when the text
 * has no number segment.
 */
package com.oplus.omes.pcc.ssdk.recognize.regex;

import com.oplus.omes.pcc.ssdk.constant.SegmentEnum;
import com.oplus.omes.pcc.ssdk.core.RecognizeRequest;
import com.oplus.omes.pcc.ssdk.entity.MatchedText;
import com.oplus.omes.pcc.ssdk.entity.RecognizedConfig;
import com.oplus.omes.pcc.ssdk.util.CardNumberValidator;
import com.oplus.omes.pcc.ssdk.util.CollectionUtils;
import com.oplus.omes.pcc.ssdk.util.SegmentUtils;
import com.oplus.omes.pcc.ssdk.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 信用卡识别工具类
 */
public class CreditCardRegexRecognizer extends WrapRegexRecognizer {

    public CreditCardRegexRecognizer() {
    }

    public CreditCardRegexRecognizer(RecognizedConfig recognizedConfig) {
        super(recognizedConfig);
    }

    /**
     * 预检测，文本长度不小于13才进行识别
     * @param src
     * @param request
     * @return
     */
    @Override
    public boolean checkBeforeRegex(String src, RecognizeRequest request) {
        // Below 13 characters, recognize returns an empty list without calling the parent regex.
        return src.length() >= 13;
    }

    /**
     * 正则匹配后再做一次严格的信用卡号校验
     * @param matchedText
     * @param src
     * @return
     */
    @Override
    public boolean checkAfterRegex(MatchedText matchedText, String src) {
        // Digits separated by spaces, tabs or newlines are joined before validation, so grouped
        // numbers still validate.
        String numberString = matchedText.getText().replaceAll("[\\s]", "");
        boolean result = CardNumberValidator.isValid(numberString);
        if (result) {
            return true;
        }
        return false;
    }

    @Override
    public List<MatchedText> recognize(String src, int offset, RecognizeRequest req) {
        // 数据长度小于13直接返回空列表
        if (!checkBeforeRegex(src, req)) {
            return new ArrayList<>(0);
        }
        List matchedTexts = super.recognize(src, offset, req);

        if (CollectionUtils.isNotEmpty(matchedTexts)) {
            // The list is changed in place, and each match failing the card check is removed.
            matchedTexts.removeIf(it -> !checkAfterRegex((MatchedText) it, src));
        } else {
            // 未匹配到信用卡正则，且数据中不包括数字时直接返回空列表
            String check = SegmentUtils.extractSegment(src, SegmentEnum.NUMBER);
            if (StringUtils.isEmpty(check)) {
                return new ArrayList<>(0);
            }
        }
        // When no callback is configured, the validated matches are returned unchanged.
        if (CollectionUtils.isNotEmpty(matchedTexts) && getRecognizedConfig().getRecognizeParam().getRecognizeCallback() != null) {
            matchedTexts.removeIf(it -> !getRecognizedConfig().getRecognizeParam().getRecognizeCallback().recognizeCallback((MatchedText) it, src));
        }
        return matchedTexts;
    }
}

/*
 * Finds bank card numbers by taking the parent regex recognizer's matches and narrowing them.
 * recognize first rejects text shorter than 13 characters. It then keeps only the matches whose
 * digits pass CardNumberValidator.isValid after whitespace is removed. Last, it drops any match
 * that the configured recognize callback rejects. When the parent finds nothing, text with no
 * number segment gives a new empty list, and other text gives back the parent's list.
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
 * 使用正则对银行卡号数据进行识别工具类
 */
public class BankCardRegexRecognizer extends WrapRegexRecognizer {

    public BankCardRegexRecognizer() {
    }

    public BankCardRegexRecognizer(RecognizedConfig recognizedConfig) {
        super(recognizedConfig);
    }

    /**
     * 预检测，文本长度不小于13才进行识别
     * @param src 识别的文本
     * @param request
     * @return
     */
    @Override
    public boolean checkBeforeRegex(String src, RecognizeRequest request) {
        // A 12-character text returns false here, so recognize gives an empty list before any
        // regex runs.
        return src.length() >= 13;
    }

    /**
     * 正则匹配后再做一次严格的银行卡号校验
     * @param matchedText 正则匹配到的文本
     * @param src
     * @return
     */
    @Override
    public boolean checkAfterRegex(MatchedText matchedText, String src) {
        // Every whitespace character is removed, so a number written in space-separated groups of
        // digits is validated as one digit string.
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
        // This is a raw List, so both lambdas below cast each element to MatchedText.
        List matchedTexts = super.recognize(src, offset, req);

        if (CollectionUtils.isNotEmpty(matchedTexts)) {
            matchedTexts.removeIf(it -> !checkAfterRegex((MatchedText) it, src));
        } else {
            // 未匹配到银行卡正则，且数据中不包括数字时直接返回空列表
            String check = SegmentUtils.extractSegment(src, SegmentEnum.NUMBER);
            if (StringUtils.isEmpty(check)) {
                return new ArrayList<>(0);
            }
        }
        // A null callback skips this step, and every match that passed the card check is returned.
        // The callback is looked up again through getRecognizedConfig for each element.
        if (CollectionUtils.isNotEmpty(matchedTexts) && getRecognizedConfig().getRecognizeParam().getRecognizeCallback() != null) {
            matchedTexts.removeIf(it -> !getRecognizedConfig().getRecognizeParam().getRecognizeCallback().recognizeCallback((MatchedText) it, src));
        }
        return matchedTexts;
    }
}

/*
 * Finds phone numbers with the configured regex, widened to also accept 0, 086 or +86 prefixes.
 * setRecognizedConfig compiles the combined pattern into one matcher field, which matched and
 * recognize both reset before use. The no-argument constructor leaves that matcher null, so
 * setRecognizedConfig has to run before either method. recognize skips any match directly followed
 * by a digit and shifts positions by offset. It then applies the parent's fieldValueFilter and
 * checkDataType.
 */
package com.oplus.omes.pcc.ssdk.recognize.regex;

import com.oplus.omes.pcc.ssdk.constant.SegmentEnum;
import com.oplus.omes.pcc.ssdk.core.RecognizeRequest;
import com.oplus.omes.pcc.ssdk.entity.MatchedText;
import com.oplus.omes.pcc.ssdk.entity.RecognizedConfig;
import com.oplus.omes.pcc.ssdk.recognize.Matchable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 使用正则对手机信息进行识别工具类
 */
public class PhoneRegexRecognizer extends BasicAbstractRegexRecognizer implements Matchable {

    private Matcher matcher;
    private RecognizedConfig recognizedConfig;

    public PhoneRegexRecognizer(RecognizedConfig recognizedConfig) {
        setRecognizedConfig(recognizedConfig);
    }

    public PhoneRegexRecognizer() {
    }

    public Matcher getMatcher() {
        return matcher;
    }

    @Override
    public boolean matched(String src) {
        Matcher matcher = getMatcher();
        matcher = matcher.reset(src);
        return matcher.find();
    }

    @Override
    public List<MatchedText> recognize(String src, int offset, RecognizeRequest req) {
        List<MatchedText> list = new ArrayList<>();

        Matcher matcher = getMatcher();
        matcher = matcher.reset(src);

        while (matcher.find()) {
            String group = matcher.group();
            int start = matcher.start();
            int end = matcher.end();
            int length = src.length() - end;
            // 匹配结果后紧跟数字时跳过
            if (length >= 1) {
                String substring = src.substring(end, src.length());
                if (substring != null) {
                    char[] chars = substring.toCharArray();
                    if (chars.length >= 1 && SegmentEnum.NUMBER.matches(chars[0])) {
                        continue;
                    }
                }
            }
            MatchedText matchedText = new MatchedText();
            matchedText.setText(group);
            // Start and end are shifted by offset so they refer to the caller's full text, while
            // the text itself stays the local group.
            matchedText.setStart(start + offset);
            matchedText.setEnd(end + offset);
            matchedText.setSenLevel(req.senLevel);
            matchedText.setSenType(req.senType);
            int len = end - start;
            // A zero-length match keeps MatchedText's default length.
            if (len > 0) {
                matchedText.setLength(len);
            }
            list.add(matchedText);
        }
        fieldValueFilter(list, recognizedConfig);
        checkDataType(list, recognizedConfig);
        if (list.isEmpty()) {
            // An empty result is returned as the shared immutable empty list, not the new
            // ArrayList.
            return Collections.EMPTY_LIST;
        }
        return list;
    }


    public void setRecognizedConfig(RecognizedConfig recognizedConfig) {
        String regex = recognizedConfig.getRecognizeParam().getRegexExpression();
        // 兼容 0、086、+86 前缀
        Matcher matcher = Pattern.compile("(" + regex + ")|(0" + regex + ")|(086" + regex + ")|(\\+86" + regex + ")").matcher("");
        this.matcher = matcher;
        this.recognizedConfig = recognizedConfig;
    }
}

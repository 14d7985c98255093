/*
 * Recognizes passwords in one of two modes, chosen by req.recognizedWay. In field-name mode, a
 * Password request may first require the field value to equal one of req.keywords. The parent's
 * matches are then filtered by checkAfterRegex against src. In text mode, a Password request needs
 * src to contain a keyword and to keep at least 4 characters once that keyword is removed. The
 * parent's matches are then filtered against the keyword. checkAfterRegex also strips a leading
 * password-keyword prefix from each surviving match using the shared matcher field, which it
 * resets on every call.
 */
package com.oplus.omes.pcc.ssdk.recognize.regex;

import com.oplus.omes.pcc.ssdk.constant.DataReconizedWay;
import com.oplus.omes.pcc.ssdk.constant.LabelConfigModeEnum;
import com.oplus.omes.pcc.ssdk.core.RecognizeRequest;
import com.oplus.omes.pcc.ssdk.entity.MatchedText;
import com.oplus.omes.pcc.ssdk.entity.RecognizedConfig;
import com.oplus.omes.pcc.ssdk.util.CollectionUtils;
import com.oplus.omes.pcc.ssdk.util.StringUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 使用正则对密码数据进行识别工具类
 */
public class PasswordRegexRecognizer extends AbstractRegexRecognizer {
    /**
     * The pattern matches one or more keywords, then at most one separator from the character
     * class, then at most one whitespace. Inside the brackets, '|' is a literal separator
     * character.
     */
    private final String afterRegex = "(passcode|password|passward|passkey|pwd|pin码|口令|密钥|秘钥|账号密码|账户密码|取款密码|支付密码|登录密码|登陆密码|密码|賬號密碼|賬戶密碼|取款密碼|支付密碼|登錄密碼|登陸密碼|密碼|秘鑰|密鑰)+[\\s|:|：|。|，]?[\\s]?";
    private Matcher matcher = Pattern.compile(afterRegex).matcher("");

    public PasswordRegexRecognizer() {
    }

    public PasswordRegexRecognizer(RecognizedConfig recognizedConfig) {
        super(recognizedConfig);
    }

    private boolean checkAfterRegex(MatchedText matchedText, String src) {

        // In field-name mode src is the whole input, so a match equal to src becomes empty and is
        // rejected. In text mode src is the keyword, so "pwd:1234" minus "pwd" leaves ":1234" (5
        // characters), which passes.
        String numberString = matchedText.getText().replace(src, "");
        if (StringUtils.isEmpty(numberString) || numberString.length() < 4) {
            return false;
        }

        matcher = matcher.reset(matchedText.getText());

        // 去掉匹配文本中的密码关键字前缀
        while (matcher.find()) {
            String group = matcher.group();

            int length = group.length();

            // The first keyword group found is removed from the text, and start moves forward by
            // its length. For example, "密码：123456" starting at 10 becomes "123456", with start 13
            // and length 6.
            String resultStr = matchedText.getText().replace(group, "");
            // A match made only of keyword text is rejected outright.
            if (StringUtils.isEmpty(resultStr)) {
                return false;
            }
            if (resultStr.length() >= matchedText.getText().length()) {
                continue;
            }
            matchedText.setStart(matchedText.getStart() + length);
            matchedText.setText(resultStr);
            matchedText.setLength(resultStr.length());
            break;
        }
        return true;
    }

    @Override
    public List<MatchedText> recognize(String src, int offset, RecognizeRequest req) {
        List<MatchedText> resultList = new LinkedList<>();
        RecognizedConfig recognizedConfig = req.recognizedConfig;
        // The exact-keyword gate applies only when there is no config or when labels come from the
        // config file.
        if (recognizedConfig == null || recognizedConfig.getLabelConfigModeEnum() == LabelConfigModeEnum.LabeleFromConfigFile) {
            if (req.recognizedWay == DataReconizedWay.FIELD_NAME_DATA && req.fieldValue != null && "Password".equals(req.senType) && req.keywords != null) {
                boolean flag = false;
                for (String keyword : req.keywords) {
                    // The whole field value must equal a keyword, ignoring case. A field value
                    // that merely contains a keyword does not pass.
                    if (!req.fieldValue.toLowerCase().equalsIgnoreCase(keyword.toLowerCase())) {
                        continue;
                    }
                    flag = true;
                    break;
                }
                if (!flag) {
                    return resultList;
                }
            }
        }

        // 根据字段类型识别
        if (req.recognizedWay == DataReconizedWay.FIELD_NAME_DATA) {
            List<MatchedText> matchedTexts = super.recognize(src, offset, req);
            if (CollectionUtils.isNotEmpty(matchedTexts)) {
                matchedTexts.removeIf(it -> !checkAfterRegex(it, src));
            }
            return matchedTexts;
        }

        // 文本后置判断
        String replace = null;
        if ("Password".equals(req.senType) && req.keywords != null && req.recognizedWay == DataReconizedWay.TEXT_DATA) {
            boolean flag = false;
            for (String keyword : req.keywords) {
                // Keywords at least as long as src are skipped, so text that is only a keyword
                // never qualifies.
                if (src.length() <= keyword.length()) {
                    continue;
                }
                if (src.toLowerCase().indexOf(keyword.toLowerCase()) != -1) {
                    flag = true;
                    replace = keyword;
                    break;
                }
            }
            if (!flag) {
                return resultList;
            }
            // getReplace repeats the same scan with the same inputs, so it returns the keyword
            // already found.
            replace = getReplace(src, req, replace);
            // replaceAll treats the keyword as a regular expression and matches it
            // case-sensitively, unlike the lowercase search above. For example, "pwd 1234" becomes
            // " 1234", which has 5 characters.
            String numberString = src.replaceAll(replace, "");
            if (StringUtils.isEmpty(numberString) || numberString.length() < 4) {
                return resultList;
            }
            List matchedTexts = super.recognize(src, offset, req);

            if (CollectionUtils.isNotEmpty(matchedTexts)) {
                String finalReplace = replace;
                // The lambda needs an effectively final copy of replace.
                matchedTexts.removeIf(it -> !checkAfterRegex((MatchedText) it, finalReplace));
            }
            return matchedTexts;
        }
        // Any other recognizedWay, or text mode for a type other than Password, yields an empty
        // list.
        return resultList;
    }

    /**
     * This returns the first keyword that is shorter than src and contained in it ignoring case,
     * or the passed-in value when no keyword qualifies or the request is not a text-mode Password.
     */
    private String getReplace(String src, RecognizeRequest req, String replace) {
        if ("Password".equals(req.senType) && req.keywords != null && req.recognizedWay == DataReconizedWay.TEXT_DATA) {
            boolean flag = false;
            for (String keyword : req.keywords) {
                if (src.length() <= keyword.length()) {
                    continue;
                }
                if (src.toLowerCase().indexOf(keyword.toLowerCase()) != -1) {
                    flag = true;
                    replace = keyword;
                    break;
                }
            }
            if (!flag) {
                return replace;
            }
        }
        return replace;
    }
}

/*
 * Checks Hong Kong identity card candidates from the parent regex with a weighted mod-11 check
 * character. checkBeforeRegex needs at least 10 characters of text. checkAfterRegex accepts only
 * matches of exactly 10 characters (one leading letter) or 11 characters (two leading letters),
 * and returns false for every other length. Each letter is mapped through its alphabet index plus
 * 10 (A is 10, Z is 35). The letters and six digits are weighted, the sum is reduced mod 11, and
 * the result is compared with the check character, where "A" counts as 10.
 */
package com.oplus.omes.pcc.ssdk.recognize.regex;

import com.oplus.omes.pcc.ssdk.core.RecognizeRequest;
import com.oplus.omes.pcc.ssdk.entity.MatchedText;
import com.oplus.omes.pcc.ssdk.entity.RecognizedConfig;

/**
 * 香港身份证识别工具类
 */
public class HongKongIdCardRecognizer extends WrapRegexRecognizer {

    public HongKongIdCardRecognizer() {
    }

    public HongKongIdCardRecognizer(RecognizedConfig recognizedConfig) {
        super(recognizedConfig);
    }

    /**
     * 预检测，文本长度不小于10才进行识别
     * @param src
     * @param request
     * @return
     */
    @Override
    public boolean checkBeforeRegex(String src, RecognizeRequest request) {
        return src.length() >= 10;
    }

    /**
     * 香港身份证校验码的具体算法
     * @param matchedText
     * @param src
     * @return
     */
    @Override
    public boolean checkAfterRegex(MatchedText matchedText, String src) {
        String numberString = matchedText.getText();
        int numberLength = numberString.length();
        if (numberLength < 10) {
            return false;
        }

        int index1, index2, index3, index4, index5, index6, index7, index8, result;
        String numberArray[];
        Integer checkCode;
        String checkString;

        if (numberString.length() == 10) {
            // 第一位字母的判法
            int index1_letter = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(numberString.substring(0, 1));
            if (index1_letter == -1) {
                return false;
            }
            // Here the single letter has weight 8. For example, "A" has index 0, and (0+10)*8 % 11
            // = 80 % 11 = 3.
            index1 = (index1_letter + 10) * 8 % 11;
            // 只有一位字母时，缺少的首位按固定值计算
            index2 = 5;
            // split("") turns the six characters at indexes 1 to 6 into six one-character strings.
            // A non-digit among them makes Integer.valueOf throw NumberFormatException instead of
            // returning false.
            numberArray = numberString.substring(1, 7).split("");
            index3 = Integer.valueOf(numberArray[0]) * 7 % 11;
            index4 = Integer.valueOf(numberArray[1]) * 6 % 11;
            index5 = Integer.valueOf(numberArray[2]) * 5 % 11;
            index6 = Integer.valueOf(numberArray[3]) * 4 % 11;
            index7 = Integer.valueOf(numberArray[4]) * 3 % 11;
            index8 = Integer.valueOf(numberArray[5]) * 2 % 11;

            // Only index 8 is read as the check character, so the characters at indexes 7 and 9
            // are never examined.
            checkString = numberString.substring(8, 9);
            checkCode = !checkString.equals("A") ? new Integer(checkString) : 10;
            result = (index2 + index1 + index3 + index4 + index5 + index6 + index7 + index8) % 11;
            // 余数为0时校验码应为0
            if ((result == 0 && checkCode == 0) || 11 - result == checkCode) {
                return true;
            }
        } else if (numberString.length() == 11) {
            // 第一位字母的判法
            int index1_letter = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(numberString.substring(0, 1));
            if (index1_letter == -1) {
                return false;
            }

            // With two letters, the first has weight 9 and the second weight 8. The six digits sit
            // at indexes 2 to 7 with weights 7 down to 2.
            index1 = (index1_letter + 10) * 9 % 11;
            // 第二位字母的判法
            int index2_letter = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(numberString.substring(1, 2));
            if (index2_letter == -1) {
                return false;
            }
            index2 = (index2_letter + 10) * 8 % 11;

            numberArray = numberString.substring(2, 8).split("");
            index3 = Integer.valueOf(numberArray[0]) * 7 % 11;
            index4 = Integer.valueOf(numberArray[1]) * 6 % 11;
            index5 = Integer.valueOf(numberArray[2]) * 5 % 11;
            index6 = Integer.valueOf(numberArray[3]) * 4 % 11;
            index7 = Integer.valueOf(numberArray[4]) * 3 % 11;
            index8 = Integer.valueOf(numberArray[5]) * 2 % 11;
            // The check character is at index 9, so indexes 8 and 10 are not read.
            checkString = numberString.substring(9, 10);
            checkCode = !checkString.equals("A") ? new Integer(checkString) : 10;
            result = (index2 + index1 + index3 + index4 + index5 + index6 + index7 + index8) % 11;
            // 余数为0时校验码应为0
            return (result == 0 && checkCode == 0) || 11 - result == checkCode;
        }
        // This is reached for a 10-character match whose check fails, and for any length other
        // than 10 or 11.
        return false;
    }
}

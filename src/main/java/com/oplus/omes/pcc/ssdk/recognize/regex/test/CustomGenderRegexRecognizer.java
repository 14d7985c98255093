/*
 * Finds gender values in text with a regular expression and keeps only those that follow a
 * "gender" or "sex" keyword. One compiled Matcher is kept as shared state. Both matched and
 * recognize reset it on their input. recognize walks each find and builds a MatchedText item for
 * it. checkValidData then reads the matcher's current start, so it only gives correct positions
 * while recognize is still on that find.
 */
package com.oplus.omes.pcc.ssdk.recognize.regex.test;

import com.oplus.omes.pcc.ssdk.core.RecognizeRequest;
import com.oplus.omes.pcc.ssdk.entity.MatchedText;
import com.oplus.omes.pcc.ssdk.recognize.Matchable;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CustomGenderRegexRecognizer implements Matchable {
    private Matcher matcher;
    private HashSet<String> genderHashSet = null;

    public CustomGenderRegexRecognizer(String regPattern) {
        // Bound to an empty string until matched or recognize resets it onto real input.
        this.matcher = Pattern.compile(regPattern).matcher("");
    }

    /**
     * Accepts only the listed lowercase values whose match sits just after the keyword, and
     * rejects cases where more than three characters follow with no space, e.g. "sex: mabcd".
     */
    private boolean checkValidData(MatchedText matchedText, String recogStr) {
        String lowercaseText = matchedText.getText().toLowerCase();
        switch (lowercaseText) {
            case "male":
            case "female":
            case "m":
            case "f":
            case "男":
            case "女":
            case "1":
            case "0":
            case "2":
                // Only the first occurrence of the first key found is used, and HashSet order
                // decides which key wins when both appear.
                String iFlag = findGenderFlag(recogStr);
                if (iFlag == null) return false;
                int index = recogStr.indexOf(iFlag);
                // Reads the position of the find currently being handled in recognize.
                int matchedTextIndex = getMatcher().start();
                // 读取匹配文本之后直到结尾的文字
                String conSubStr = recogStr.substring(matchedTextIndex + matchedText.getText().length(), recogStr.length());
                // The match must start after the keyword and within the keyword length plus 2 of
                // the keyword, e.g. "sex: m" gives 5 - 0 <= 3 + 2.
                if (matchedTextIndex >= index + iFlag.length() && matchedTextIndex - index <= (iFlag.length() + 2)) {
                    if (conSubStr != null && conSubStr.length() > 3 && conSubStr.charAt(0) != ' ')
                        return false;
                    return true;
                }
                break;
            default:
                return false;
        }
        return false;
    }

    /**
     * Returns null when neither keyword occurs, which makes checkValidData reject the match.
     */
    private String findGenderFlag(String recogStr) {
        for (String iKey : getGenderHashSet()) {
            if (recogStr.indexOf(iKey) != -1)
                return iKey;
        }
        return null;
    }


    /**
     * Built lazily on first use.
     */
    public HashSet<String> getGenderHashSet() {
        if (this.genderHashSet == null) {
            this.genderHashSet = new HashSet<>(4);
            this.genderHashSet.add("gender");
            this.genderHashSet.add("sex");
        }
        return genderHashSet;
    }

    public Matcher getMatcher() {
        return this.matcher;
    }

    @Override
    public boolean  matched(String in) {
        // True on any regex hit, without the keyword or position checks.
        return getMatcher().reset(in).find();
    }

    @Override
    public List<MatchedText> recognize(String in, int offset, RecognizeRequest request) {
        Matcher matcher = getMatcher().reset(in);
        LinkedList<MatchedText> out = new LinkedList<MatchedText>();
        while (matcher.find()) {
            String text = matcher.group();
            int start = matcher.start();
            int end = matcher.end();

            // custom recognition logic
            for (String iKey : getGenderHashSet()) {
                // The keyword may appear anywhere before the match end, including inside the
                // match.
                String iSubStr = in.substring(0, end);
                if (iSubStr.indexOf(iKey) != -1) {
                    MatchedText item = new MatchedText();
                    item.setText(text);
                    // Offset maps positions back into the caller's larger text.
                    item.setStart(start + offset);
                    item.setEnd(end + offset);
                    if (end > start) {
                        item.setLength(end - start);
                    }

                    //Sensitive Data Infromation
                    item.setSenType(request.senType);
                    item.setSenLevel(request.senLevel);

                    //CheckVaid
                    if (!((in.length() < 1 && !in.equalsIgnoreCase(""))) && checkValidData(item, in)) {
                        out.add(item);
                    }
                    // Stops after the first key found, so each find yields at most one item.
                    break;
                }
            }
        }
        // Returns the shared empty list rather than the LinkedList when nothing passed.
        if (out.isEmpty()) return Collections.emptyList();
        return out;
    }
}

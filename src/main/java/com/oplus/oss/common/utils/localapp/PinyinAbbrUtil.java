/*
 * Builds extra search keys for an app name whose original form differs from its shown label.
 * buildAbbreviation makes initialisms from capital letters and from the first letters of words,
 * but only for names without CJK ideographs. buildFirstMatch and buildLowerMatch handle names that
 * are not plain ASCII. They ask PinyinHelper for every reading of each character, then expand all
 * the readings into full pinyin strings or lowercase initials through the two recursive
 * enumerators. Each builder returns its keys joined by single spaces, or an empty string when
 * nothing applies.
 */
package com.oplus.oss.common.utils.localapp;

import com.oplus.oss.common.utils.PinyinHelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class PinyinAbbrUtil {
    /**
     * 编译一个正则表达式，其内容为匹配中文字符（Unicode 范围 \u4E00 到 \u9FA5）
     * chinesePattern: 用于匹配中文字符的正则表达式模式
     */
    public static final Pattern chinesePattern = Pattern.compile("[\\u4E00-\\u9FA5]");

    /**
     * 递归枚举每个位置候选项的所有组合
     */
    public static void enumerateCombinations(ArrayList<ArrayList<String>> segments, int depth, StringBuilder current, List<String> results) {
        // Each complete path through the positions yields one string, so segments [[a, b], [c]]
        // give ac and bc. No segments give one empty string, and a position with no options gives
        // no results at all.
        if (depth == segments.size()) {
            results.add(current.toString());
            return;
        }
        // The builder is shared down the recursion. Resetting it to len after each option removes
        // what that branch appended before the next option is tried.
        int len = current.length();
        for (String option : segments.get(depth)) {
            current.append(option);
            enumerateCombinations(segments, depth + 1, current, results);
            current.setLength(len);
        }
    }

    /**
     * 递归枚举所有组合，没有候选项的位置使用原字符
     */
    public static void enumerateWithFallback(ArrayList<ArrayList<String>> segments,
                                              int pos,
                                              StringBuilder current,
                                              List<String> results,
                                              String origin) {
        if (pos == segments.size()) {
            results.add(current.toString());
            return;
        }
        int len = current.length();
        ArrayList<String> opts = segments.get(pos);
        // A position without options keeps the character of origin at the same index, so segments
        // must not be longer than origin. Example: origin A行 with segments [[], [hang, xing]]
        // yields Ahang and Axing.
        if (opts == null || opts.isEmpty()) {
            current.append(origin.charAt(pos));
            enumerateWithFallback(segments, pos + 1, current, results, origin);
            current.setLength(len);
            return;
        }
        for (String opt : opts) {
            current.append(opt);
            enumerateWithFallback(segments, pos + 1, current, results, origin);
            current.setLength(len);
        }
    }

    public static String buildAbbreviation(String originalName, String showName) {

        for (char ch : originalName.toCharArray()) {
            // Any character from U+4E00 to U+9FFF makes the name a pinyin case, so no abbreviation
            // is produced.
            if (ch >= '\u4E00' && ch <= '\u9FFF') { // 中文范围
                return "";
            }
        }

        // A name identical to its shown label needs no extra key.
        if (originalName.equals(showName)) {
            return "";
        }

        // 计算缩写
        StringBuilder abbrBuilder = new StringBuilder();
        // Capital letters are taken in order, so PhotoEditor gives PE. Fewer than two capitals
        // give nothing.
        for (char ch : originalName.toCharArray()) {
            if (Character.isUpperCase(ch) && Character.isLetter(ch)) { // 提取大写字母
                abbrBuilder.append(ch);
            }
        }
        String capsAbbr = abbrBuilder.length() >= 2 ? abbrBuilder.toString() : "";

        // 计算首字母缩写
        String[] parts = originalName.split("[\\s\\p{Punct}]+");
        // Words are split on runs of whitespace and ASCII punctuation. Empty pieces, such as the
        // one before a leading separator, are dropped.
        List<String> filteredParts = new ArrayList<>();
        for (String part : parts) {
            if (!part.trim().isEmpty()) {
                filteredParts.add(part);
            }
        }

        StringBuilder firstLetterBuilder = new StringBuilder();
        // Initials need at least two words: my-note app gives MNA, while a single word gives
        // nothing.
        if (filteredParts.size() >= 2) {
            for (String part : filteredParts) {
                if (!part.isEmpty()) {
                    firstLetterBuilder.append(Character.toUpperCase(part.charAt(0)));
                }
            }
        }
        String firstLetterAcr = firstLetterBuilder.length() >= 2 ? firstLetterBuilder.toString() : "";

        // 使用列表收集所有缩写形式后去重，并生成多种大小写变体
        List<String> collected = new ArrayList<>();
        // Each form is kept in its original and lowercase versions. Duplicates are removed in
        // first-seen order, so Photo Editor yields PE pe once, although both methods produce PE.
        if (!capsAbbr.isEmpty()) {
            collected.add(capsAbbr);
            collected.add(capsAbbr.toLowerCase());
        }
        if (!firstLetterAcr.isEmpty()) {
            collected.add(firstLetterAcr);
            collected.add(firstLetterAcr.toLowerCase());
        }
        // 去重（保持顺序）
        Set<String> deduped = new LinkedHashSet<>(collected);
        if (deduped.isEmpty()) {
            return "";
        }
        return String.join(" ", deduped);
    }

    /**
     * 获取中文字符串所有读音组合的全拼，以空格分隔；没有拼音的字符使用原字符
     *
     * @param originalName 原始中文字符串
     * @return 全拼组合，如果输入为空或不符合条件则返回空字符串
     */
    public static String buildFirstMatch(String showName, String originalName) {
        if (originalName == null || showName == null || originalName.equals(showName)) {
            return "";
        }

        // Names made only of ASCII letters, digits, whitespace, dots, hyphens and underscores have
        // no pinyin to expand.
        if (isPlainAscii(originalName)) {
            return "";
        }

        PinyinHelper helper = new PinyinHelper();
        ArrayList<ArrayList<String>> pinyinList = helper.convertToPinyinForCharacter(originalName);

        // The loop only checks whether any character has a reading. At the first one it expands
        // the whole list and returns, and a list with no readings gives an empty string.
        for (ArrayList<String> set : pinyinList) {
            if (set == null || set.isEmpty()) {
                continue;
            }
            ArrayList<String> fixedLengthCombos = new ArrayList<>();
            // The result count is the product of the option counts, so two characters with two
            // readings each give four strings. enumerateWithFallback indexes originalName by list
            // position, so the list needs one entry per character.
            enumerateWithFallback(pinyinList, 0, new StringBuilder(), fixedLengthCombos, originalName);
            return String.join(" ", fixedLengthCombos);
        }

        return "";
    }

    /**
     * 生成应用名称所有读音组合的拼音首字母缩写（小写），以空格分隔
     *
     * @param name 应用名称
     * @return 首字母缩写组合，如果输入为空或不符合条件则返回空字符串
     */
    public static String buildLowerMatch(String showName, String name) {
        if (name == null || showName == null || name.equals(showName)) {
            return "";
        }

        // 纯ASCII字符串无需转换拼音
        if (isPlainAscii(name)) {
            return "";
        }
        PinyinHelper helper = new PinyinHelper();
        ArrayList<ArrayList<String>> pinyinList = helper.convertToPinyinForCharacter(name);

        for (ArrayList<String> combos : pinyinList) {
            if (combos == null || combos.isEmpty()) {
                continue;
            }

            // Each position is replaced by the lowercase first letters of its readings, so
            // readings hang and xing become h and x.
            ArrayList<ArrayList<String>> initialList = new ArrayList<>();
            for (int i = 0; i < pinyinList.size(); i++) {
                ArrayList<String> options = pinyinList.get(i);
                ArrayList<String> firstStrs = new ArrayList<>();
                if (options == null || options.isEmpty()) {
                    // 对于未覆盖字符（如英文/数字/符号），使用原字符作为首字母
                    firstStrs.add(String.valueOf(Character.toLowerCase(name.charAt(i))));
                    initialList.add(firstStrs);
                    continue;
                }
                for (String pinyin : options) {
                    if (pinyin != null && !pinyin.isEmpty()) {
                        firstStrs.add(String.valueOf(Character.toLowerCase(pinyin.charAt(0))));
                    }
                }
                initialList.add(firstStrs);
            }

            ArrayList<String> fixedLengthCombos = new ArrayList<>();
            // Example: for name A行 with readings hang and xing on the second character, the
            // combinations are ah and ax.
            enumerateCombinations(initialList, 0, new StringBuilder(), fixedLengthCombos);
            return String.join(" ", fixedLengthCombos);
        }

        return "";
    }

    public static boolean isPlainAscii(String text) {
        // Example: Photo-Edit 2 matches, while a single accented or CJK character makes the whole
        // match fail.
        return text.matches("^[A-Za-z0-9\\s\\.\\-_]+$");
    }
}

/*
 * A summary-cutting class that keeps everything from MaxTermNumberCutSubString except
 * countSubstring. Its countSubstring scores a text by adding up the characters of term hits.
 */
package com.oplus.oss.enginecore.searchengine.explainvalue;

import com.oplus.oss.common.utils.DmpLog;

/**
 * 按命中term长度计算的摘要算法.
 *
 */
public class MaxTermLengthSubString extends MaxTermNumberCutSubString {
    private static final String TAG = "MaxTermLengthSubString";

    /**
     * 构造摘要截断算法.
     *
     * @param half                     左右各取的长度
     * @param cutLimitTerm             需要切割摘要的命中词上限
     * @param willLowCase              检索文本是否小写
     * @param isIgnoreMaxTermLenOption 是否忽略cutSubStringLen为Int最大值的情况
     */
    public MaxTermLengthSubString(
        int half, int cutLimitTerm, boolean willLowCase, boolean isIgnoreMaxTermLenOption
    ) {
        super(half, cutLimitTerm, willLowCase, isIgnoreMaxTermLenOption);
    }

    /**
     * 计算匹配项中term长度之和.
     *
     * @param word the word
     * @param term 检索的term
     * @return 命中term的字符长度之和
     */
    @Override
    public int countSubstring(String word, String term) {
        // Each hit found at or after startIndex adds term.length() to the total and advances
        // startIndex by term.length(). The loop ends when no hit is found or when startIndex
        // reaches the end of word. Returns 0 when nothing is found.
        DmpLog.debug(TAG,
                "in  countSubstring method , cutSubString : " + DmpLog.sanitize(word) +
                " , term : " + DmpLog.sanitize(term)
        );
        int totalLength = 0;
        // 下一次的起点
        int startIndex = 0;
        while (startIndex < word.length()) {
            int wordIndex = BaseCutSubString.indexOf(word, term, startIndex);
            if (wordIndex == -1) {
                break;
            }
            totalLength += term.length();
            startIndex += term.length();
        }
        DmpLog.debug(TAG, "hit term char length : " + totalLength);
        return totalLength;
    }
}

/*
 * Expands a term into one copy per combination of pinyin readings and tests whether text is made
 * only of Chinese characters. generatePinyinTerms drives a recursive helper that walks the reading
 * lists level by level and shares one index array across the recursion. isChineseInput classifies
 * each trimmed character through getLetterType.
 */
package com.search.queryparser.utils;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.search.dalib.SimpleTerm;

import java.util.ArrayList;
import java.util.List;

@Keep
public class PinYinUtils {
    private static final int TYPE_LETTER = 1;
    private static final int TYPE_CHINESE = 2;
    private static final int TYPE_NUMBER = 3;
    private static final int TYPE_OTHER = 4;

    /**
     * Level n tries each reading in turn, records it in idxArr[n] and recurses; the last level
     * joins the recorded readings into a clone of term. With [["zhong"],["guo","huo"]] it adds
     * "zhongguo" then "zhonghuo", so the count is the product of the list sizes, and an empty
     * inner list yields no terms.
     */
    private static void generatePinyinTermHelper(com.search.dalib.SimpleTerm term,
                                                 List<SimpleTerm> pinyinTerms,
                                                 ArrayList<ArrayList<String>> pinyins,
                                                 int[] idxArr, int n) {
        for (int i = 0; i < pinyins.get(n).size(); i++) {
            idxArr[n] = i;
            if (n == idxArr.length - 1) {
                //last level: build the word from the chosen pinyin of each level
                StringBuilder pinyinSeq = new StringBuilder();
                for (int j = 0; j < idxArr.length; j++) {
                    pinyinSeq.append(pinyins.get(j).get(idxArr[j]));
                }

                SimpleTerm t = term.clone();
                String word = pinyinSeq.toString();
                t.setWord(word);
                pinyinTerms.add(t);
            } else { // next level
                generatePinyinTermHelper(term, pinyinTerms, pinyins, idxArr, n + 1);
            }
        }
    }

    public static List<SimpleTerm> generatePinyinTerms(SimpleTerm term, ArrayList<ArrayList<String>> pinyins) {
        // A null or empty outer list returns null rather than an empty list.
        if (pinyins == null || pinyins.isEmpty()) {
            return null;
        }
        ArrayList<SimpleTerm> pinyinTerms = new ArrayList<>();
        int[] idxArr = new int[pinyins.size()];
        generatePinyinTermHelper(term, pinyinTerms, pinyins, idxArr, 0);
        return pinyinTerms;
    }

    private static boolean isLetter(char c) {
        return (c >= 65 && c <= 90) || (c >= 97 && c <= 122);
    }

    private static boolean isNum(char c) {
        return c >= 48 && c <= 57;
    }


    private static int getLetterType(char c) {
        // The CJK ideograph range is checked first, then ASCII digits and letters. Everything
        // else, including spaces and full-width punctuation, is TYPE_OTHER, so "中 国" is not pure
        // Chinese.
        if (c >= 0x4E00 && c <= 0x9FA5) {
            return TYPE_CHINESE;
        } else if (isNum(c)) {
            return TYPE_NUMBER;
        } else if (isLetter(c)) {               //没有包含空格
            return TYPE_LETTER;
        } else {
            return TYPE_OTHER;
        }
    }

    /**
     * 判断输入的串是否为纯中文
     *
     * @param text - String 待判断的串
     * @return {boolean}
     */
    public static boolean isChineseInput(String text) {
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(text.trim())) {
            return false;
        }
        char[] chars = text.trim().toCharArray();
        for (char aChar : chars) {
            int type = getLetterType(aChar);
            if (type != TYPE_CHINESE) {
                return false;
            }
        }
        return true;
    }
}

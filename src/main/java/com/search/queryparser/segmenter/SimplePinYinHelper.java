/*
 * Turns segmented terms into pinyin terms. For each term whose word passes
 * PinYinUtils.isChineseInput, it asks the shared DAUtil for per-character pinyin, and
 * PinYinUtils.generatePinyinTerms builds terms from that pinyin and the term. Only these generated
 * terms are returned, and the original terms are dropped.
 */
package com.search.queryparser.segmenter;

import androidx.annotation.Keep;

import com.search.dalib.SimpleTerm;
import com.search.queryparser.init.DAUtil;
import com.search.queryparser.init.ResourceManager;
import com.search.queryparser.utils.PinYinUtils;
import com.search.queryparser.utils.QpLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 简单的拼音上的实现, 若不满足, 需要实现IPinYinHelper
 */
@Keep
public class SimplePinYinHelper implements IPinYinHelper {

    public static final String TAG = "SimplePinYinHelper";

    @Override
    public List<SimpleTerm> getPinyinTerms(List<SimpleTerm> originTerms) {
        // Null or empty input gives null, not an empty list, and so does a null DAUtil below.
        if (originTerms == null || originTerms.isEmpty()) {
            QpLog.w(TAG, "originTerms is null");
            return null;
        }

        DAUtil daUtil = ResourceManager.getInstance().getDAUtil();
        if (daUtil == null) {
            QpLog.w(TAG, "daUtil is null");
            return null;
        }

        List<SimpleTerm> pinyinTerms = new ArrayList<>();

        for (SimpleTerm term : originTerms) {
            String word = term.getWord();

            // Words that fail the check add nothing to the result.
            if (!PinYinUtils.isChineseInput(word)) {

                QpLog.d(TAG, word + " : is not full chinese");
                continue;
            }

            ArrayList<ArrayList<String>> pinyinString = daUtil.convertToPinyinForCharacter(word);
            List<SimpleTerm> subPinyinTerms = PinYinUtils.generatePinyinTerms(
                    term, pinyinString);
            // A null result from generation is logged and skipped, so other terms still
            // contribute.
            if (subPinyinTerms == null) {
                QpLog.d(TAG, word + " : generate pinyin terms is null");
            } else {
                pinyinTerms.addAll(subPinyinTerms);
            }
        }
        // Empty when no term produced pinyin terms.
        return pinyinTerms;
    }
}

/*
 * Highlights file search results. It finds the first term in termList that occurs in the
 * normalized text, cuts a window of mPrefixCount characters before it and mSuffixCount after, and
 * returns that slice of the original text with the highlight positions of all terms inside it. The
 * "hasPrefix" and "hasSuffix" flags in the result tell whether the window was trimmed at either
 * end. Synonym terms are never highlighted, and pinyin title highlighting does nothing here.
 */
package com.oplus.oss.enginecore.searchengine.explainvalue;

import android.graphics.Point;
import android.util.SparseIntArray;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.PinyinHelper;
import com.search.queryparser.textparser.QueryTermInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class QuicksearchFileHighlighter extends FileHighlighter {
    private static final String TAG = "QuicksearchFileHighlighter";

    public QuicksearchFileHighlighter() {
        super(null);
    }

    public QuicksearchFileHighlighter(String indexName, String field) {
        super(indexName, field);
    }

    @Override
    public boolean checkShouldHighlightTerm(QueryTermInfo term) {
        if (!isNeededField(term.getField())) {
            return false;
        }
        if (term.getIsSynTerm()) {
            return false;
        }
        return true;
    }

    @Override
    public JSONObject highlightContent(List<String> termList, String metaFieldData) {
        int substringStartIndex;
        int substringEndIndex;
        boolean hasPrefix;
        boolean hasSuffix;
        String normalizedStr = normalizeHighlightText(metaFieldData);
        // Only the first term found decides the window, so the order of termList matters.
        for (String term : termList) {
            int wordIndex = normalizedStr.indexOf(term);
            if (wordIndex != -1) {
                int normalizedStrLen = normalizedStr.length();
                // With prefix 5, a term at index 8 gives start 3. A term at index 5 or less starts
                // at 0 with no prefix.
                if (wordIndex > this.mPrefixCount) {
                    substringStartIndex = wordIndex - this.mPrefixCount;
                    hasPrefix = true;
                } else {
                    substringStartIndex = 0;
                    hasPrefix = false;
                }
                // A window reaching exactly the end of the text counts as having no suffix.
                if (wordIndex + term.length() + this.mSuffixCount < normalizedStr.length()) {
                    substringEndIndex = wordIndex + term.length() + this.mSuffixCount;
                    hasSuffix = true;
                } else {
                    substringEndIndex = normalizedStrLen;
                    hasSuffix = false;
                }
                String normalizeString = normalizedStr.substring(substringStartIndex, substringEndIndex);
                // The original text is sliced with the normalized indices, so
                // normalizeHighlightText must keep the string's length and positions.
                String substring = metaFieldData.substring(substringStartIndex, substringEndIndex);
                SparseIntArray spanInfos = calculateTermsHighlightPos(termList, normalizeString);
                // Returns null at once when the window has no highlight spans, without trying the
                // remaining terms.
                if (spanInfos.size() == 0) {
                    return null;
                }
                JSONObject result = BaseHighlighter.setJSONObject(substring, sparseIntArrayToPositionString(mergeSpareIntPositionsArray(spanInfos, normalizeString.length())));
                try {
                    result.put("hasPrefix", hasPrefix);
                    result.put("hasSuffix", hasSuffix);
                } catch (JSONException e) {
                    DmpLog.errorWithThrowable(TAG, "put boolean to JSONObject failed;", e);
                }
                return result;
            }
        }
        return null;
    }

    @Override
    public void highlightPinyinInTitle(ArrayList<ArrayList<String>> termList, PinyinHelper pinyinHelper, List<Point> posList, String originContent) {
    }
}

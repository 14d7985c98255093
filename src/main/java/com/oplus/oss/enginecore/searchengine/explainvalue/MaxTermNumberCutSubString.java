/*
 * Picks, from every occurrence of every term, the window of nearby text that holds the most term
 * hits, and returns that slice of the original field text, optionally wrapped in "..." markers.
 * cut walks each term's occurrences with findTerm, clips a window of mPrefixCount characters
 * before and mSuffixCount after, and scores it with countSubstring over all terms. cut also
 * records whether the winning window was trimmed at either end, which hasPrefix and hasSuffix
 * report afterwards, so those two are only meaningful after a cut call.
 */
package com.oplus.oss.enginecore.searchengine.explainvalue;

import android.text.TextUtils;

import com.oplus.oss.common.utils.DmpLog;

import java.util.List;

public class MaxTermNumberCutSubString extends BaseCutSubString {
    private static final String TAG = "MaxTermNumberCutSubString";
    /**
     * Set only when a window beats the best so far, so a call that finds no term or returns early
     * leaves the value from the previous call.
     */
    private boolean mIsHasPrefix;
    private boolean mIsHasSuffix;
    private final boolean mIsEllipsis;
    private final int mPrefixCount;
    private final int mSuffixCount;

    public MaxTermNumberCutSubString(int pre, int suf, boolean isEllipsis, boolean isEnable) {
        super(isEnable);
        this.mPrefixCount = pre;
        this.mSuffixCount = suf;
        this.mIsEllipsis = isEllipsis;
    }

    /**
     * Counts hits while indexOf still finds the term at or after fromIndex, moving fromIndex
     * forward by the term's length after each hit rather than to where the hit was found.
     */
    public int countSubstring(String cutSubString, String term) {
        DmpLog.debug(TAG, "in  countSubstring method , cutSubString : " + DmpLog.sanitize(cutSubString) + " , term : " + DmpLog.sanitize(term));
        int hitTermCount = 0;
        int fromIndex = 0;
        while (fromIndex < cutSubString.length() && indexOf(cutSubString, term, fromIndex) != -1) {
            hitTermCount++;
            fromIndex += term.length();
        }
        DmpLog.debug(TAG, "hit term number : " + hitTermCount);
        return hitTermCount;
    }

    @Override
    public String cut(List<String> termList, String metaFieldData) {
        DmpLog.debug(TAG, "in  cut method , metaFieldData : " + DmpLog.sanitize(metaFieldData) + " , mPrefixCount : " + this.mPrefixCount + " , mSuffixCount : " + this.mSuffixCount + " , mIsEllipsis : " + this.mIsEllipsis);
        String result = "";
        // Positions found in the normalized text are reused to slice metaFieldData, so both
        // strings must keep the same character indices.
        String normalize = BaseHighlighter.normalizeTitle(metaFieldData);
        if (TextUtils.isEmpty(normalize)) {
            DmpLog.report(TAG, "normalize metaFieldData is empty");
            // Empty normalized input gives null, while input with no matching term falls through
            // and gives the empty string.
            return null;
        }
        // Starts below zero so the first window found wins even when it scores zero hits.
        int maxHitTermCount = -1;
        for (String term : termList) {
            int startFindIndex = 0;
            boolean flag = true;
            while (flag && startFindIndex < normalize.length()) {
                BaseCutSubString.FindTermEntity findTermEntity = findTerm(normalize, term, startFindIndex);
                if (findTermEntity != null && -1 != findTermEntity.mStartIndex) {
                    int index = findTermEntity.mStartIndex;
                    // The window is clipped to the text, e.g. a hit at [10,13) with prefix 5 and
                    // suffix 5 in a 15-character text gives [5,15).
                    int substringStartPos = Math.max(0, index - this.mPrefixCount);
                    int substringEndPos = Math.min(normalize.length(), findTermEntity.mEndIndex + this.mSuffixCount);
                    // Resuming after this occurrence lets the loop visit each occurrence in turn
                    // until findTerm reports no more.
                    startFindIndex = findTermEntity.mEndIndex;
                    String cutContent = normalize.substring(substringStartPos, substringEndPos);
                    String metaCutString = metaFieldData.substring(substringStartPos, substringEndPos);
                    StringBuilder newCutString = new StringBuilder(metaCutString);
                    DmpLog.debug(TAG, "cut substring result , cutContent : " + DmpLog.sanitize(cutContent) + " , metaCutString : " + DmpLog.sanitize(metaCutString) + " , substringStartPos : " + substringStartPos + " , substringEndPos : " + substringEndPos + " , startFindIndex : " + startFindIndex);
                    int currentHitTermCount = 0;
                    for (String term1 : termList) {
                        currentHitTermCount += countSubstring(cutContent, term1);
                    }
                    // Strictly greater, so on a tie the earlier term in termList, and the earlier
                    // occurrence, keeps the result.
                    if (currentHitTermCount > maxHitTermCount) {
                        DmpLog.debug(TAG, "before hit term number : " + maxHitTermCount + " , current hit term number : " + currentHitTermCount);
                        maxHitTermCount = currentHitTermCount;
                        this.mIsHasPrefix = false;
                        this.mIsHasSuffix = false;
                        // A window that starts after 0 or ends before the text's length was
                        // trimmed, which sets the flag and, when enabled, adds the marker on that
                        // side.
                        if (substringStartPos > 0) {
                            this.mIsHasPrefix = true;
                            if (this.mIsEllipsis) {
                                newCutString.insert(0, "...");
                            }
                        }
                        if (substringEndPos < normalize.length()) {
                            this.mIsHasSuffix = true;
                            if (this.mIsEllipsis) {
                                newCutString.append("...");
                            }
                        }
                        result = newCutString.toString();
                    }
                } else {
                    flag = false;
                    DmpLog.debug(TAG, "in the term : " + DmpLog.sanitize(term) + " had found completely");
                }
            }
        }
        DmpLog.debug(TAG, "cut result : " + DmpLog.sanitize(result));
        return result;
    }

    @Override
    public boolean hasPrefix() {
        return this.mIsHasPrefix;
    }

    @Override
    public boolean hasSuffix() {
        return this.mIsHasSuffix;
    }
}

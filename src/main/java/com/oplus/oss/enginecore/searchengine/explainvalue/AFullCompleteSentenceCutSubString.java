/*
 * Cuts out the complete sentence around the first query token found in a field value. It
 * normalizes the text, locates a token with findTerm, widens the span back to the last sentence
 * end before the token and forward past the next end symbol, then returns that slice of the raw
 * metaFieldData. cut also records in mIsHasPrefix and mIsHasSuffix whether text was dropped before
 * or after the slice. hasPrefix and hasSuffix report those flags, so read them after cut on the
 * same instance.
 */
package com.oplus.oss.enginecore.searchengine.explainvalue;

import android.text.TextUtils;

import com.oplus.oss.common.utils.DmpLog;

import java.util.List;
import java.util.regex.Matcher;

/**
 * 截取出完整的一句话
 */
public class AFullCompleteSentenceCutSubString extends BaseCutSubString {
    private final int mPrefixCount;
    private final int mSuffixCount;
    private final boolean mIsEllipsis;
    /**
     * Set by cut; true when the returned slice ends before the end of the content.
     */
    private boolean mIsHasSuffix;
    /**
     * Set by cut; true when the returned slice starts after position 0.
     */
    private boolean mIsHasPrefix;
    private static final String TAG = "AFullCompleteSentenceCutSubString";


    public AFullCompleteSentenceCutSubString(int prefixCount, int suffixCount, boolean isEllipsis, boolean canceled) {
        super(canceled);
        this.mPrefixCount = prefixCount;
        this.mSuffixCount = suffixCount;
        this.mIsEllipsis = isEllipsis;
    }

    @Override
    public String cut(List<String> contentToken, String metaFieldData) {
        DmpLog.debug(TAG, "in  cut method , metaFieldData : " + DmpLog.sanitize(metaFieldData) + " , mPrefixCount : "
                + mPrefixCount + " , mSuffixCount : " + mSuffixCount + " , mIsEllipsis : " + mIsEllipsis);
        /**
         * contentToken关键词，从metaFieldData中找
         */
        String cutContent = BaseHighlighter.normalizeTitle(metaFieldData);
        if (TextUtils.isEmpty(cutContent)) {
            DmpLog.report(TAG, "normalize metaFieldData is empty");
            return null;
        }
        // Reset on every call, so flags from an earlier cut don't carry into this one, including
        // calls that return null.
        mIsHasPrefix = false;
        mIsHasSuffix = false;
        // Tokens are tried in list order and the method returns on the first one found, so later
        // tokens never affect the result or the flags.
        for (String term : contentToken) {
            int sourceContentLength = cutContent.length();
            FindTermEntity findTermEntity = findTerm(cutContent, term, 0);
            // A null entity or a start index of -1 counts as not found, and the next token is
            // tried.
            if (findTermEntity == null || findTermEntity.mStartIndex == -1) {
                DmpLog.debug(TAG, "in the term : " + DmpLog.sanitize(term) + " had not found completely");
                continue;
            }

            int defaultStartIndex = 0;
            // A term at position 0 keeps start 0. Otherwise the start comes from
            // lastEndSymbolIndexOf on the text before the term, and Math.max keeps any negative
            // result at 0.
            if (findTermEntity.mStartIndex != 0) {
                String prefix = cutContent.substring(0, findTermEntity.mStartIndex);
                defaultStartIndex = Math.max(0, lastEndSymbolIndexOf(prefix));
            }

            String suffix = cutContent.substring(findTermEntity.mStartIndex + term.length());
            // The end stops just after the first sentence boundary in the suffix, or at the content
            // end when the suffix has none.
            int defaultEndIndex = findTermEntity.mStartIndex + term.length() + firstEndSymbolEnd(suffix);

            if (defaultStartIndex > 0) {
                this.mIsHasPrefix = true;
            }

            // For example, with content "Cat runs. Go" (length 12) and term "Cat" at 0, the suffix
            // is " runs. Go". If the pattern matches the ".", firstEndSymbolEnd returns 6, the end
            // is 0+3+6=9, and 9 < 12 sets the suffix flag.
            if (defaultEndIndex < sourceContentLength) {
                this.mIsHasSuffix = true;
            }

            // Both slices cap the end at their own string's length. The start computed on the
            // normalized text is reused on metaFieldData, so the slices line up only where
            // normalization keeps character positions.
            cutContent = cutContent.substring(defaultStartIndex, Math.min(defaultEndIndex, sourceContentLength));

            String metaCutString = metaFieldData.substring(defaultStartIndex,
                    Math.min(defaultEndIndex, metaFieldData.length()));

            DmpLog.debug(TAG, "cut substring result , cutContent : " + DmpLog.sanitize(cutContent)
                    + " , metaCutString : " + DmpLog.sanitize(metaCutString) + " , start : " + defaultStartIndex
                    + " , end : " + defaultEndIndex);
            return metaCutString;
        }

        return null;
    }

    @Override
    public boolean hasPrefix() {
        return mIsHasPrefix;
    }

    @Override
    public boolean hasSuffix() {
        return mIsHasSuffix;
    }

    /**
     * The returned offset is relative to text; the caller adds the suffix's start in the content
     * to turn it into a content index.
     */
    private int firstEndSymbolEnd(String text) {
        Matcher endMatch = END_SYMBOL_PATTERN.matcher(text);
        return endMatch.find() ? endMatch.end() : text.length();
    }

}

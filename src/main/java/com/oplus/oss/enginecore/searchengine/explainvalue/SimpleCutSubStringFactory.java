/*
 * Maps a highlight scheme number to a cutter that trims highlighted text. The factory holds the
 * prefix and suffix counts, the ellipsis flag and the pinyin flag, and passes them to every cutter
 * except AllSubString, which is built without them.
 */
package com.oplus.oss.enginecore.searchengine.explainvalue;

import com.oplus.oss.common.utils.DmpLog;

/**
 * 构造截取高亮字符串的Factory
 */
public class SimpleCutSubStringFactory implements ICutSubStringFactory {
    private static final String TAG = "SimpleCutSubStringFactory";
    /**
     * Scheme values accepted by build; any other value is treated the same as ALL_SUB_STRING.
     */
    public static final int ALL_SUB_STRING = 0;
    public static final int FIRST_SUB_STRING = 1;
    public static final int MAX_TERM_LENGTH_SUB_STRING = 2;
    public static final int MAX_TERM_NUMBER_SUB_STRING = 3;

    private final int mPrefixCount;
    private final int mSuffixCount;
    private final boolean mIsEllipsis;
    private final boolean mIsMatchPinYin;

    public SimpleCutSubStringFactory(int prefixCount, int suffixCount, boolean isEllipsis, boolean isMatchPinYin) {
        mPrefixCount = prefixCount;
        mSuffixCount = suffixCount;
        mIsEllipsis = isEllipsis;
        mIsMatchPinYin = isMatchPinYin;
    }

    /**
     * Returns a new cutter on every call. Example: scheme 2 yields a MaxTermLengthSubString
     * configured with this factory's four settings.
     */
    @Override
    public ICutSubString build(int highlightScheme) {
        DmpLog.debug(TAG, "in build method, mPrefixCount : " + mPrefixCount + " , mSuffixCount : " + mSuffixCount + " , " +
                "mIsEllipsis : " + mIsEllipsis);
        switch (highlightScheme) {
            case ALL_SUB_STRING:
                return new AllSubString();
            case FIRST_SUB_STRING:
                return new FirstSubStringCutSubString(mPrefixCount, mSuffixCount, mIsEllipsis, mIsMatchPinYin);
            case MAX_TERM_LENGTH_SUB_STRING:
                return new MaxTermLengthSubString(mPrefixCount, mSuffixCount, mIsEllipsis, mIsMatchPinYin);
            case MAX_TERM_NUMBER_SUB_STRING:
                return new MaxTermNumberCutSubString(mPrefixCount, mSuffixCount, mIsEllipsis, mIsMatchPinYin);
            // Unknown schemes fall back to the uncut full string, not to an exception.
            default:
                return new AllSubString();
        }
    }
}

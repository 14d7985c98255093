package com.oplus.oss.enginecore.searchengine.explainvalue;

import android.text.TextUtils;

import com.oplus.oss.common.utils.DmpLog;

import java.util.List;

/**
 * FirstSubStringCutSubString
 *
 *
 */
public class FirstSubStringCutSubString extends BaseCutSubString {
    private static final String TAG = "FirstSubStringCutSubString";

    /**
     * The count of characters kept before the hit term.
     */
    private int mPrefixCount;

    /**
     * The count of characters kept after the hit term, excluding the suffix '...'
     */
    private int mSuffixCount;

    /**
     * Whether or not the search results are in ellipsis.
     */
    private boolean mIsEllipsis;

    /**
     * Whether the search result result has prefix.
     */
    private boolean mIsHasPrefix;

    /**
     * Whether the search result has suffix.
     */
    private boolean mIsHasSuffix;

    /**
     * FirstSubStringCutSubString
     *
     * @param prefixLength the count of characters kept before the hit term
     * @param suffixLength the count of characters kept after the hit term
     * @param isOmitted whether '...' is added where the result was cut
     * @param keepOrigin flag passed to BaseCutSubString
     */
    public FirstSubStringCutSubString(int prefixLength, int suffixLength, boolean isOmitted, boolean keepOrigin) {
        super(keepOrigin);
        this.mPrefixCount = prefixLength;
        this.mSuffixCount = suffixLength;
        this.mIsEllipsis = isOmitted;
    }

    @Override
    public String cut(List<String> terms, String originQuery) {
        // Positions are found in the normalized title but cut from originQuery, so both must have
        // the same length.
        String normalizeQuery = BaseHighlighter.normalizeTitle(originQuery);

        if (TextUtils.isEmpty(normalizeQuery)) {
            DmpLog.debug(TAG, "normalize data is null!");
            return null;
        }
        DmpLog.debug(TAG, "normalize data to origin data : " + normalizeQuery);
        DmpLog.debug(TAG, "in  cut method , normalize Query : " + normalizeQuery + " , mPrefixCount : " + mPrefixCount
            + " , mSuffixCount : " + mSuffixCount + " , mIsEllipsis : " + mIsEllipsis);
        // The prefix and suffix flags are reset on each call and describe only the latest cut.
        // They are set even when the ellipsis is turned off.
        mIsHasPrefix = false;
        mIsHasSuffix = false;
        // Terms are tried in list order, and the first term found decides the snippet. Null is
        // returned when the title normalizes to empty or no term is found.
        for (String term : terms) {
            FindTermEntity entity = findTerm(normalizeQuery, term);
            if (entity == null || -1 == entity.mStartIndex) {
                continue;
            }
            DmpLog.debug(TAG, "hit a term : " + term);
            /*
             * The substring starts mPrefixCount characters before the matched term
             * and ends mSuffixCount characters after it
             */
            int substringStartPos = Math.max(0, entity.mStartIndex - mPrefixCount);
            // With prefix 5 and suffix 5, a term at 12..15 in a 30-character title keeps
            // characters 7..20. When mIsEllipsis is set, "..." is added on both sides.
            int substringEndPos = Math.min(normalizeQuery.length(), entity.mEndIndex + mSuffixCount);
            StringBuilder result = new StringBuilder(originQuery.substring(substringStartPos, substringEndPos));
            if (0 < substringStartPos) {
                mIsHasPrefix = true;
                if (mIsEllipsis) {
                    DmpLog.debug(TAG, "need to  build-in Ellipsis in the prefix , substringStartPos : "
                        + substringStartPos);
                    result.insert(0, "...");
                }
            }

            if (substringEndPos < normalizeQuery.length()) {
                mIsHasSuffix = true;
                if (mIsEllipsis) {
                    DmpLog.debug(TAG, "need to  build-in Ellipsis in the suffix , substringEndPos : " + substringEndPos);
                    result.append("...");
                }
            }
            DmpLog.debug(TAG, "cut result : " + result.toString());
            return result.toString();
        }
        DmpLog.report(TAG, "no find any terms in the origin Query");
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
}

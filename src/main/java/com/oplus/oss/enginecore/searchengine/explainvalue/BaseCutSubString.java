package com.oplus.oss.enginecore.searchengine.explainvalue;

import android.graphics.Point;
import android.text.TextUtils;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.PinyinHelper;
import com.oplus.oss.config.OSSConfig;
import com.oplus.oss.enginecore.searchengine.recallstrategy.SearchSettingsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The common public method of sentence interception
 *
 */
public abstract class BaseCutSubString implements ICutSubString {
    /**
     * Define end word symbol expression
     */
    protected static final String END_SYMBOL_REGEX = "[.．。;；!！?？,，…⋯\\n\\r][）’”】」}》>\\]\"']*";

    /**
     * Match the regular expression of the start sentence
     */
    protected static final String START_SYMBOL_REGEX = "[.．。]";

    /**
     * Original regular expression of space interception
     */
    protected static final String CUT_SPACE_REGEX = "(?<![a-zA-Z])%s(?![a-zA-Z])";

    /**
     * Regular expressions for end word separators
     */
    protected static final Pattern END_SYMBOL_PATTERN = Pattern.compile(END_SYMBOL_REGEX);

    /**
     * Regular expressions for start sentences
     */
    protected static final Pattern START_SYMBOL_PATTERN = Pattern.compile(START_SYMBOL_REGEX);

    private static final String TAG = "BaseCutSubString";

    protected final boolean mIsMatchPinYin;

    private final PinyinHelper mPinyinHelper = new PinyinHelper();

    /**
     * Per-instance and unbounded, keyed by the full content string. Empty or null conversions are
     * not stored, so they are recomputed on every call.
     */
    private final Map<String, ArrayList<ArrayList<String>>> mString2PinyinCache = new HashMap<>();

    /**
     * Returns the index of termString in contentString (located after the beginning of contentString)
     *
     * @return Returns negative if it does not match, positive if it matches
     */
    public static int indexOf(String contentString, String termString) {
        return indexOf(contentString, termString, 0);
    }

    /**
     * Looks for termString in contentString from the beginning
     *
     * @return The position entity that looks for matches. If there is no match, it returns null
     */
    public FindTermEntity findTerm(String contentString, String termString) {
        return findTerm(contentString, termString, 0);
    }

    /**
     * Returns the index of termString in contentString (located after fromIndex)
     *
     * @return Returns negative if it does not match, positive if it matches
     */
    public static int indexOf(String contentString, String termString, int fromIndex) {
        // Null content never matches. An empty term is not special-cased.
        if (contentString == null) {
            return -1;
        }
        String currentLanguageRegion = OSSConfig.getInstance().getRegion();
        int resultIndex = 0;
        // The domestic region always uses plain substring search.
        if (TextUtils.equals(currentLanguageRegion, "domestic")) {
            return contentString.indexOf(termString, fromIndex);
        }
        // In the export region, a term with any non-letter also uses plain substring search.
        if (!SearchSettingsUtil.isAllLetters(termString) && TextUtils.equals(currentLanguageRegion, "export")) {
            return contentString.indexOf(termString, fromIndex);
        }
        /**
         * Otherwise the term only matches where it is not surrounded by other letters
         */
        Pattern wrapPattern = Pattern.compile(String.format(CUT_SPACE_REGEX, Pattern.quote(termString)));
        Matcher wrapMatch = wrapPattern.matcher(contentString);
        // Matches come in ascending order, so the first one at or after fromIndex is the leftmost
        // valid hit. With matches at 2 and 10 and fromIndex 5, the result is 10.
        while (wrapMatch.find()) {
            resultIndex = wrapMatch.start();
            if (resultIndex >= fromIndex) {
                return wrapMatch.start();
            }
        }
        return -1;
    }

    /**
     * Look for the position entity of the content of regularString in contentString (located after fromIndex)
     *
     * @return Matching position entity, if there is no match, returns null
     */
    public FindTermEntity findTerm(String contentString, String regularString, int fromIndex) {
        int termStart = indexOf(contentString, regularString, fromIndex);
        if (termStart >= 0) {
            // The end index is exclusive: start plus the term length.
            return new FindTermEntity(termStart, termStart + regularString.length());
        } else if (!mIsMatchPinYin) {
            DmpLog.debug(TAG, "in method findTerm , no find term , but do not match pinyin");
            return null;
        } else if (!SearchSettingsUtil.isAllLetters(regularString)) {
            DmpLog.debug(TAG, "in method findTerm ,term is not pinyin");
            return null;
        }
        ArrayList<ArrayList<String>> pinyins;
        // 如果选择匹配拼音，缓存存在时直接取缓存
        if (!mString2PinyinCache.containsKey(contentString)) {
            // 如果缓存中不存在,转换后如果有内容则放入缓存
            pinyins = mPinyinHelper.convertToPinyinForCharacter(contentString);
            if (pinyins != null && !pinyins.isEmpty()) {
                mString2PinyinCache.put(contentString, pinyins);
            }
        } else {
            pinyins = mString2PinyinCache.get(contentString);
        }
        // fromIndex is used here as an index into the pinyin segment list.
        Point result = pinyinContentFindPosition(pinyins, regularString, fromIndex);
        if (result == null) {
            DmpLog.debug(TAG, "in method findTerm ,do not find term pinyin");
            return null;
        }
        // x is the first segment, y is one past the last matched segment.
        return new FindTermEntity(result.x, result.y);
    }

    /**
     * The constructor
     * 
     * @param isMatchPinYin Text matching pinyin
     */
    public BaseCutSubString(boolean isMatchPinYin) {
        this.mIsMatchPinYin = isMatchPinYin;
    }

    /**
     * Returns the index of the trailing word separator of the beginning of the sentence in the content string
     * 
     * @return the index of the special character
     */
    public static int firstEndSymbolIndexOf(String contentString) {
        if (TextUtils.isEmpty(contentString)) {
            return -1;
        }
        int resultIndex = -1;
        Matcher startMatch = START_SYMBOL_PATTERN.matcher(contentString);
        if (startMatch.find()) {
            // Only the three period marks count, and the index returned is just after the first
            // one. "ab。cd" gives 3. Empty or mark-free content gives -1.
            resultIndex = startMatch.end();
        }
        return resultIndex;
    }

    /**
     * Returns the trailing word delimiter in the central string
     * 
     * @param contentString string
     * @return the index of the special character
     */
    public static int lastEndSymbolIndexOf(String contentString) {
        if (TextUtils.isEmpty(contentString)) {
            return -1;
        }
        int resultIndex = -1;
        Matcher endMatch = END_SYMBOL_PATTERN.matcher(contentString);
        // Keeps the end of the last match, which includes any closing quotes or brackets after the
        // mark. "Hi!” ok" gives 4.
        while (endMatch.find()) {
            resultIndex = endMatch.end();
        }
        return resultIndex;
    }

    /**
     * Get the string without keywords
     * 
     * @param contentString The text
     * @return Text without keywords
     */
    public static String trimContentWithoutKeyword(String contentString) {
        if (contentString != null && !contentString.isEmpty()) {
            // Match the terminator + other related symbols of the first sentence in the text
            int resultIndex = 0;
            Matcher endSymbolMatch = END_SYMBOL_PATTERN.matcher(contentString);
            if (endSymbolMatch.find()) {
                // Everything up to and including the first end mark and its trailing closers is
                // dropped. "Hi. there" becomes " there".
                resultIndex = endSymbolMatch.end();
            }
            int length = contentString.length();
            // If the first match is not the end of the document, The string from the end of the match to the end of the
            // document is taken as the string
            if (resultIndex < length) {
                contentString = contentString.substring(resultIndex, length);
            }
        }
        return contentString;
    }

    /**
     * The location of the text in content (no phonetic case)
     *
     * @param pinyins Pinyin segments of the content
     * @param queryString Query string
     * @param beginPos Find from the index position
     * 
     * @return Term location
     */
    public Point pinyinContentFindPosition(ArrayList<ArrayList<String>> pinyins, String queryString, int beginPos) {
        if (pinyins == null || pinyins.isEmpty()) {
            DmpLog.debug(TAG, "in method pinyinContentFindPosition , pinyins is null");
            return null;
        }
        // Tries each start segment from beginPos and returns the first match. A beginPos past the
        // list size returns null.
        for (int start = beginPos; start < pinyins.size(); start++) {
            // Use a new point to store the results
            Point pt = new Point(-1, -1);
            pt.x = start;
            int end = mPinyinHelper.matchPinyinSegments(pinyins, start, queryString);
            if (-1 != end) {
                // matchPinyinSegments returns -1 for no match, otherwise the last matched segment.
                // The +1 makes y exclusive.
                pt.y = end + 1;
                return pt;
            }
        }
        return null;
    }

    /**
     * Terminology: Position entity
     */
    public class FindTermEntity {

        protected int mStartIndex;

        protected int mEndIndex;

        public FindTermEntity(int startIndex, int endIndex) {
            this.mStartIndex = startIndex;
            this.mEndIndex = endIndex;
        }

    }
}

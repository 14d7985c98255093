/*
 * Produces highlight JSON for file search results, on either the file name or the file content,
 * depending on the field the highlighter was built for. getTerms gathers the normalized raw
 * keyword, then the query terms of the matching search field. highlight passes them to
 * highlightTitle for names or to highlightContent for content. highlightContent cuts the snippet
 * window with the most term hits, finds each term occurrence in the normalized snippet, and merges
 * overlapping spans. It then encodes the spans as a "start end" string for setJSONObject.
 * mPrefixCount and mSuffixCount bound the snippet around a hit.
 */
package com.oplus.oss.enginecore.searchengine.explainvalue;

import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.config.OSSConfig;
import com.oplus.oss.enginecore.base.FieldStore;
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo;
import com.oplus.oss.enginecore.searchengine.queryparser.QueryParserProxy;
import com.oplus.oss.enginecore.searchengine.syntax.SyntaxRequest;
import com.search.queryparser.textparser.QueryTermInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import org.json.JSONObject;

/**
 * FileHighlighter
 *
 *
 */
public class FileHighlighter extends BaseHighlighter {
    // Searching-Field
    /**
     * SEARCH_FILENAME_FIELD
     */
    private static final String SEARCH_FILENAME_FIELD = "searchName";

    /**
     * SEARCH_CONTENT_FIELD
     */
    private static final String SEARCH_CONTENT_FIELD = "searchContent";

    private static final String TAG = "FileHighlighter";

    // JSONObject key
    /**
     * INNER_HIGHLIGHT_CONTENT_KEY
     */
    public static final String INNER_HIGHLIGHT_CONTENT_KEY = "highlight";

    /**
     * INNER_FILENAME_KEY
     */
    public static final String INNER_FILENAME_KEY = "filename";

    /**
     * HIGHLIGHT_CONTENT_KEY
     */
    public static final String HIGHLIGHT_CONTENT_KEY = "content";

    /**
     * FILENAME_KEY
     */
    public static final String FILENAME_KEY = "title";

    /**
     * Characters kept before a hit in a content snippet; stays 10 unless initExtras gets two
     * positive counts.
     */
    protected int mPrefixCount = 10;

    /**
     * Characters kept after a hit, under the same rule as mPrefixCount.
     */
    protected int mSuffixCount = 10;

    private static final String PARAMS_DIVIDER = ",";

    private static final int PARAM_LEGAL_LENGTH = 2;

    private static final String ELLIPSIS = "...";

    private static final int MAX_FILENAME_LENGTH = 60;

    /**
     * FileHighlighter
     *
     * @param field field
     * @param extras extras
     */
    public FileHighlighter(String field, String extras) {
        super(field);
        initExtras(extras);
    }

    public FileHighlighter(String extras) {
        super();
        initExtras(extras);
    }

    /**
     * for a segment char array that  unnecessary  to cut, we should find all the segments positions.
     *
     * @param data                Segment char array
     * @param keyWordPrefixLength upper bound of the end positions
     * @return keyWord segment char position
     */
    public static SparseIntArray mergeSpareIntPositionsArray(SparseIntArray data, int keyWordPrefixLength) {
        // The public form neither widens spans nor tolerates gaps, so it merges only spans that
        // overlap or touch.
        return mergeSpareIntPositionsArray(data, keyWordPrefixLength, 0, 0, 0);
    }

    /**
     * Callers must pass a non-empty array, since keyAt(0) is read at once; highlightContent checks
     * this first. Keys come in ascending order, so spans are walked left to right. Each span's end
     * is first moved right and clamped to keyWordPrefixLength, and its start is moved left but not
     * below 0.
     */
    private static SparseIntArray mergeSpareIntPositionsArray(SparseIntArray data, int keyWordPrefixLength,
        int rightMoveDistance, int leftMoveDistance, int mergeDistanceThreshold) {
        SparseIntArray result = new SparseIntArray();
        int tmpKey = data.keyAt(0);
        int tmpValue = (Math.min(data.get(tmpKey) + rightMoveDistance, keyWordPrefixLength));
        tmpKey = Math.max(0, tmpKey - leftMoveDistance);

        for (int i = 1; i < data.size(); i++) {
            int junction = data.keyAt(i);
            int mergeValue = Math.min(data.get(junction) + rightMoveDistance, keyWordPrefixLength);
            junction = Math.max(0, junction - leftMoveDistance);
            // With threshold 0, a span merges when it starts at or before the current end: {2→5,
            // 4→8, 9→11} becomes {2→8, 9→11}, and {0→3, 3→5} becomes {0→5}.
            if (junction - tmpValue <= mergeDistanceThreshold) {
                tmpValue = Math.max(tmpValue, mergeValue);
            } else {
                result.put(tmpKey, tmpValue);
                tmpKey = junction;
                tmpValue = mergeValue;
            }
        }

        // The last open span is never written inside the loop, so it is written here.
        result.put(tmpKey, tmpValue);
        return result;
    }

    /**
     * Counts non-overlapping occurrences from the left, so "aaaa" holds "aa" 2 times, not 3.
     */
    private int countSubstring(String target, String sub) {
        int ret = 0;
        int pos = 0;
        while (pos < target.length()) {
            int index = target.indexOf(sub, pos);
            if (index != -1) {
                ret++;
                pos = index + sub.length();
            } else {
                break;
            }
        }
        return ret;
    }

    /**
     * Tries a window around every occurrence of every term and keeps the one whose normalized text
     * holds the most occurrences of all terms. Because of the strict comparison, the earliest such
     * window wins a tie. With counts of 10 on a 100-character text, a 4-character term at 40 gives
     * the window 30 to 54 with "..." on both sides. Returns "" when no term occurs.
     */
    private String getFinalHighlightContentWithMaxTermNum(List<String> terms, String originContent) {
        String ret = "";
        String normalizeContent = normalizeHighlightText(originContent);
        int currentMaxMatchNum = -1;
        int startPos = 0;
        int endPos = 0;
        for (String term : terms) {
            startPos = 0;
            endPos = 0;

            while (endPos < normalizeContent.length()) {
                startPos = normalizeContent.indexOf(term, endPos);
                if (startPos == -1) {
                    break;
                }
                endPos = startPos + term.length();

                int cutStartPos = Math.max(0, startPos - mPrefixCount);
                int cutEndPos = Math.min(normalizeContent.length(), endPos + mSuffixCount);
                // Indices found in the normalized text are used to cut the original, so this
                // relies on normalization keeping the length and position of each character.
                StringBuilder candidate = new StringBuilder(originContent.substring(cutStartPos, cutEndPos));
                String normalizeCandidate = normalizeContent.substring(cutStartPos, cutEndPos);
                // The term that opened the window is counted too, so matchNum is at least 1 and
                // the first hit always sets ret.
                int matchNum = 0;
                for (String needHighlightTerm : terms) {
                    matchNum += countSubstring(normalizeCandidate, needHighlightTerm);
                }
                if (matchNum > currentMaxMatchNum) {
                    currentMaxMatchNum = matchNum;
                    if (cutStartPos > 0) {
                        candidate.insert(0, ELLIPSIS);
                    }
                    if (cutEndPos < normalizeContent.length()) {
                        candidate.append(ELLIPSIS);
                    }
                    ret = candidate.toString();
                }
            }
        }
        return ret;
    }

    private void initExtras(String extras) {
        // extras: the first term is PrefixCount,the last term is SuffixCount, e.g. "20,30"
        if (extras != null) {
            // "20,30" sets prefix 20 and suffix 30; any other number of parts, or a count of zero
            // or below, keeps the defaults, and a non-numeric part makes parseInt throw
            // NumberFormatException.
            String[] params = extras.split(PARAMS_DIVIDER);
            if (params.length == PARAM_LEGAL_LENGTH) {
                int prefixCount = Integer.parseInt(params[0]);
                int suffixCount = Integer.parseInt(params[1]);
                if (prefixCount > 0 && suffixCount > 0) {
                    mPrefixCount = prefixCount;
                    mSuffixCount = suffixCount;
                }
            }
        }
    }

    private String mergeBlanksIntoOneWhitespace(String text) {
        // In the "export" region the text is kept as is; elsewhere each run of whitespace becomes
        // one space, so "a \n\t b" becomes "a b".
        if (TextUtils.equals(OSSConfig.getInstance().getRegion(), "export")) {
            return text;
        }
        return text.replaceAll("\\s+", " ");
    }

    /**
     * the key is targetTerm's position and value is its end position in normalizeWord , all target position should
     * be unique.
     *
     * @param targetTerm target word set
     * @param normalizeWord normalized field
     * @return sparseIntArray
     */
    public SparseIntArray calculateTermsHighlightPos(List<String> targetTerm, String normalizeWord) {
        // Each term is scanned for its own non-overlapping occurrences; different terms may
        // overlap. With terms "ab" and "abc" in "xabc", index 1 first gets end 3, then end 4,
        // since the larger end is kept.
        SparseIntArray result = new SparseIntArray();
        for (String searchWord : targetTerm) {
            int pos = 0;
            while (pos < normalizeWord.length()) {
                int index = normalizeWord.indexOf(searchWord, pos);
                if (index == -1) {
                    break;
                }
                int renewLength = result.get(index, -1);
                pos = index + searchWord.length();
                if (pos > renewLength) {
                    result.put(index, pos);
                }
            }
        }
        return result;
    }

    public boolean checkShouldHighlightTerm(QueryTermInfo queryTermInfo) {
        // Only terms of the field this highlighter serves are highlighted.
        return isNeededField(queryTermInfo.getField());
    }

    @Override
    public List<String> getTerms(SyntaxRequest syntaxRequest) {
        List<String> result = new ArrayList<>();
        Set<String> checkDuplicateSet = new HashSet<>();

        List<QueryTermInfo> queries = getQueryTermInfos(syntaxRequest);

        /* termList is sorted by two rules :
         * 1. terms come from synonym query field are put in the front of list.
         * 2. longer condition terms are put in the front of list.
         */
        queries.sort((q1, q2) -> {
            if (q2.getIsSynTerm() && !q1.getIsSynTerm()) {
                return -1;
            }
            if (!q2.getIsSynTerm() && q1.getIsSynTerm()) {
                return 1;
            }
            return q2.getWord().length() - q1.getWord().length();
        });
        for (QueryTermInfo queryTermInfo : queries) {
            if (!checkShouldHighlightTerm(queryTermInfo)) {
                continue;
            }
            String curWord = queryTermInfo.getWord();
            // Keeps only the first, highest-sorted copy of each word.
            if (checkDuplicateSet.contains(curWord)) {
                continue;
            }
            result.add(curWord);
            checkDuplicateSet.add(curWord);
        }
        String query = syntaxRequest.getKeyword();
        String normalizeQuery = normalizeHighlightText(query);
        // The keyword goes in front after the dedup, so a query term equal to it can appear a
        // second time; an empty keyword adds "".
        result.add(0, normalizeQuery);
        return result;
    }

    @Override
    public Map<String, JSONObject> highlight(SyntaxRequest syntaxRequest, FieldStore fieldStore,
        SparseArray<Long> longPayload, CombineDocInfo combineDocInfo) {
        Map<String, JSONObject> highlightJSON = new HashMap<>();

        List<String> targetTerms = getTerms(syntaxRequest);

        String tempFieldName;
        switch (mField) {
            case INNER_FILENAME_KEY:
                // The file name is read through this highlighter's own field id.
                tempFieldName = (String) fieldStore.getFieldValue(mFieldId);
                JSONObject fileName = highlightTitle(targetTerms, tempFieldName);
                if (fileName == null) {
                    // null, not an empty map, tells the caller that nothing in the name was
                    // highlighted.
                    return null;
                }
                highlightJSON.put(FILENAME_KEY, fileName);
                return highlightJSON;
            case INNER_HIGHLIGHT_CONTENT_KEY:
                tempFieldName =
                    fieldStore.getFieldName(ConfigManager.getInstance().getResourceId("file"));
                if (TextUtils.isEmpty(tempFieldName)) {
                    return null;
                }
                tempFieldName = mergeBlanksIntoOneWhitespace(tempFieldName);
                JSONObject content = highlightContent(targetTerms, tempFieldName);
                if (content == null) {
                    return null;
                }
                highlightJSON.put(HIGHLIGHT_CONTENT_KEY, content);
                return highlightJSON;
            default:
                DmpLog.error(TAG, "highlight field [" + mField + "] not support");
                // An unsupported field returns an empty map rather than null.
                return highlightJSON;
        }
    }

    /**
     * Get content JSONObject
     *
     * @param terms sorted terms list, query term at position 0
     * @param originField origin content text
     * @return content highlight result object
     */
    public JSONObject highlightContent(List<String> terms, String originField) {
        String responseContent = getFinalHighlightContentWithMaxTermNum(terms, originField);
        // Positions are computed on the returned snippet, "..." included, so the offsets point
        // into the text that is sent back; an empty snippet normalizes to "" and ends in null
        // below.
        String normalizeContent = normalizeHighlightText(responseContent);

        SparseIntArray terms2Position = calculateTermsHighlightPos(terms, normalizeContent);

        if (terms2Position.size() == 0) {
            return null;
        }

        // Span ends are clamped to the snippet length.
        SparseIntArray mergedTerms2Pos = mergeSpareIntPositionsArray(terms2Position, normalizeContent.length());

        String positionValues = sparseIntArrayToPositionString(mergedTerms2Pos);

        return setJSONObject(responseContent, positionValues);
    }

    public boolean isNeededField(String field) {
        // A "filename" highlighter takes only searchName terms and a "highlight" highlighter only
        // searchContent terms; any other mField takes none.
        boolean tmp1 = mField.equals(INNER_FILENAME_KEY) && SEARCH_FILENAME_FIELD.equals(field);
        boolean tmp2 = mField.equals(INNER_HIGHLIGHT_CONTENT_KEY) && SEARCH_CONTENT_FIELD.equals(field);
        return tmp1 || tmp2;
    }

    public String normalizeHighlightText(String originText) {
        if (TextUtils.isEmpty(originText)) {
            DmpLog.report(TAG, "normalizeHighlightText FAILED,originText is empty!");
            return "";
        }
        // Case is normalized first, then traditional characters become simplified, both through
        // the shared QueryParserProxy.
        originText = QueryParserProxy.getInstance().normalizeCase(originText);

        originText = QueryParserProxy.getInstance().traditionToSimplified(originText);

        return originText;
    }

    public String sparseIntArrayToPositionString(SparseIntArray data) {
        if (data == null || data.size() == 0) {
            return null;
        }

        StringJoiner stringJoiner = new StringJoiner(" ");

        // Each span adds its start and end in key order, so {2→8, 9→11} becomes "2 8 9 11".
        for (int index = 0; index < data.size(); index++) {
            int key = data.keyAt(index);
            int value = data.get(key);
            stringJoiner.add(Integer.toString(key)).add(Integer.toString(value));
        }

        return stringJoiner.toString();
    }
}

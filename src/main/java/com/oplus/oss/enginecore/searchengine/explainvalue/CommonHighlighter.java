/*
 * Configurable highlighter for one stored field of a search result. highlight reads the field
 * text, gathers the terms that recalled the document, cuts a display substring around them,
 * normalizes it, and computes merged positions on it with the inherited space-cutting and pinyin
 * helpers. Terms come from two places in the document's recall info: keywords of substring-match
 * strategies, and query terms whose bits are set in the per-field hit bytes of default strategies.
 * Ellipsis, pinyin, cut type and prefix/suffix counts come from a JSON parameter string given at
 * construction. getTermsExport is a variant that segments the raw keyword instead of reading hit
 * bytes.
 */
package com.oplus.oss.enginecore.searchengine.explainvalue;

import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import com.oplus.oss.common.utils.LocaleUtils;
import com.oplus.oss.common.utils.PinyinHelper;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.MarkdownUtils;
import com.oplus.oss.enginecore.base.FieldStore;
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo;
import com.oplus.oss.enginecore.searchengine.recallstrategy.BaseRecallStrategy;
import com.oplus.oss.enginecore.searchengine.recallstrategy.DefaultRecallStrategy;
import com.oplus.oss.enginecore.searchengine.recallstrategy.SearchSettingsUtil;
import com.oplus.oss.enginecore.searchengine.recallstrategy.SubstringMatchRecallStrategy;
import com.oplus.oss.enginecore.searchengine.syntax.SyntaxRequest;
import com.oplus.oss.enginecore.searchengine.utils.BitArrayUtils;
import com.search.dalib.SimpleTerm;
import com.search.queryparser.segmenter.ISegmenter;
import com.search.queryparser.segmenter.SegmenterFactory;
import com.search.queryparser.textparser.QueryTermInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonHighlighter extends BaseHighlighter {

    public static final String TAG = "CommonHighlighter";

    /**
     * Counts handed to SimpleCutSubStringFactory as the prefix and suffix sizes for the cut
     * substring.
     */
    private int mPrefixCount;
    private int mSuffixCount;
    /**
     * When false, buildHighlightJson also adds the hasPrefix and hasSuffix flags.
     */
    private boolean mIsEllipsis;
    /**
     * Enables pinyin matching of all-letter terms in getPoints and is also passed to the cutter
     * factory.
     */
    private boolean mIsMatchPinYin;
    /**
     * Selects which cutter SimpleCutSubStringFactory.build returns.
     */
    private int mCutSubStringType;

    // config params
    public static final String IS_ELLIPSIS = "isEllipsis";
    public static final String IS_MATCH_PIN_YIN = "isMatchPinYin";
    public static final String CUT_SUB_STRING_TYPE = "cutSubStringType";
    public static final String PREFIX_COUNT = "prefixCount";
    public static final String SUFFIX_COUNT = "suffixCount";

    /**
     * Segmenter name used by getTermsExport.
     */
    public static final String EN_MANY_FILTERS = "EnManyFilters";
    /**
     * Bundle flag set to true when segmenting for export.
     */
    public static final String HIGHLIGHT = "highlight";

    public CommonHighlighter(String field, String params) {
        super(field);

        // Keys are read in the order shown; a missing or mistyped key throws and is logged,
        // leaving that field and every later one at its default (false or 0), while earlier fields
        // keep their parsed values.
        try {
            JSONObject jsonObject = new JSONObject(params);
            mIsEllipsis = jsonObject.getBoolean(IS_ELLIPSIS);
            mIsMatchPinYin = jsonObject.getBoolean(IS_MATCH_PIN_YIN);
            mCutSubStringType = jsonObject.getInt(CUT_SUB_STRING_TYPE);
            mPrefixCount = jsonObject.getInt(PREFIX_COUNT);
            mSuffixCount = jsonObject.getInt(SUFFIX_COUNT);
        } catch (JSONException e) {
            DmpLog.errorWithThrowable(TAG, "parse params of CommonHighlighter happen exception : ", e);
        }

    }

    @Override
    public Map<String, JSONObject> highlight(SyntaxRequest input, FieldStore fieldStore, SparseArray<Long> tableInfoMap, CombineDocInfo docInfo) {
        // The value is read by store field id and cast to String, so the field must hold text.
        String inPutHighlightedString = (String) fieldStore.getFieldValue(mFieldId);
        if (TextUtils.isEmpty(inPutHighlightedString)) {
            DmpLog.debug(TAG, "metainfo table does not exist data in this field name : " + mField);
            return null;
        }

        // For this one index, the text first goes through the two MarkdownUtils helpers; every
        // later step and the returned content use the result.
        if (TextUtils.equals(input.getIndex(), "com.oplus.aimemory#donate_AIMemory")) {
            inPutHighlightedString = MarkdownUtils.stripEmphasis(MarkdownUtils.normalizeArrows(inPutHighlightedString));
        }

        List<String> terms = getQueryTerms(input, docInfo, inPutHighlightedString);

        if (terms == null || terms.isEmpty()) {
            DmpLog.report(TAG, "terms is empty");
            return null;
        }

        // Only the cut substring, not the whole field, is matched and returned.
        String  cutSubString = getHighlightSubstring(terms, inPutHighlightedString);
        if (cutSubString == null) {
            return null;
        }

        // A null from normalizeTitle passes through fullToHalfNormalize unchanged and is caught by
        // the empty check. Positions are computed on this normalized copy, but the JSON content is
        // the unnormalized cutSubString.
        String normalizedString = fullToHalfNormalize(normalizeTitle(cutSubString));
        if (TextUtils.isEmpty(normalizedString)) {
            DmpLog.report(TAG, "normalize substring is empty");
            return null;
        }

        String positionList = calculateHighlightPositions(terms, normalizedString);
        if (positionList == null) {
            DmpLog.report(TAG, "when point list to string is null");
            return null;
        }

        JSONObject builtInfo = buildHighlightJson(cutSubString, positionList);
        if (builtInfo == null) {
            return null;
        }

        // The map holds a single entry and cannot be modified by callers.
        return Collections.singletonMap(mField, builtInfo);
    }

    /**
     * Works like getTerms, except the posting side comes from segmenting the request keyword and
     * keeping segments that occur in fieldString ignoring case, instead of reading hit bytes.
     */
    public List<String> getTermsExport(SyntaxRequest input, CombineDocInfo docInfo, String fieldString) {
        if (TextUtils.isEmpty(fieldString)) {
            DmpLog.debug(TAG, "metainfo table does not exist data in this field name : " + mField);
            return null;
        }

        ISegmenter segmenter = SegmenterFactory.getSegmenter(EN_MANY_FILTERS);

        if (segmenter == null) {
            DmpLog.debug(TAG, "highlight segmenter for export is null");
            return null;
        }

        List<String> likeHitTerms = likeRecallHitTerm(input, docInfo);
        Set<String> terms = new HashSet<>();

        if (likeHitTerms != null && !likeHitTerms.isEmpty()) {
            terms.addAll(likeHitTerms);
        } else {
            DmpLog.debug(TAG, "like hit keyword is null");
        }

        Bundle bundle = new Bundle();
        String lang = LocaleUtils.getLanguageCode(input.getIndex());

        bundle.putBoolean(HIGHLIGHT, true);
        bundle.putString("language", lang);

        // Segmentation gets highlight=true and the language code derived from the index name.
        Collection<SimpleTerm> searchTerms = segmenter.segment(input.getKeyword(), bundle);
        String lowerFieldString = fieldString.toLowerCase();

        // Segments are ordered longest first, but adding them to the HashSet below discards that
        // order.
        List<String> postingHitTerms = searchTerms.stream()
                .sorted((s1, s2) -> Integer.compare(s2.getWord().length(), s1.getWord().length()))
                .map(SimpleTerm::getWord)
                .filter(term -> lowerFieldString.contains(term.toLowerCase()))
                .toList();

        if (!postingHitTerms.isEmpty()) {
            if (!terms.isEmpty()) {
                // A segment is skipped if it contains any like-recall keyword; with keyword "wen",
                // "wenjian" is skipped and "doc" is kept.
                postingHitTerms
                        .stream()
                        .filter(term -> terms.stream().noneMatch(term::contains))
                        .forEach(terms::add);
            } else {
                terms.addAll(postingHitTerms);
            }
        } else {
            DmpLog.debug(TAG, "posting recall hit term is null");
        }

        return new ArrayList<>(terms);
    }

    private String getHighlightSubstring(List<String> terms, String inputHighlight) {
        // A new factory is built per call with the configured counts and flags, and the configured
        // cut type picks the cutter.
        SimpleCutSubStringFactory factory = new SimpleCutSubStringFactory(mPrefixCount, mSuffixCount, mIsEllipsis, mIsMatchPinYin);
        String str = factory.build(mCutSubStringType).cut(terms, inputHighlight);

        // An empty cut is treated as nothing to highlight and turned into null.
        if (TextUtils.isEmpty(str)) {
            DmpLog.report(TAG, "cut subString is empty, because terms is pinyin");
            return null;
        }
        return str;
    }

    private JSONObject buildHighlightJson(String highlightSubstring, String  positionList) {
        JSONObject object = setJSONObject(highlightSubstring, positionList);

        // With ellipsis on, only content and position are returned; otherwise hasPrefix and
        // hasSuffix are both set to true.
        if (mIsEllipsis) {
            return object;
        }

        try {
            DmpLog.report(TAG, "whether the prefix and suffix flag is required");
            object.put(HAS_PREFIX_KEY, true);
            object.put(HAS_SUFFIX_KEY, true);
        } catch (JSONException e) {
            // A failed put drops the whole highlight.
            DmpLog.report(TAG, "put json data error");
            return null;
        }

        return object;
    }

    /**
     * 计算并返回高亮位置。
     *
     * @param terms 要高亮的词列表。
     * @param input 输入的字符串。
     * @return 高亮位置的字符串表示。
     */
    private String calculateHighlightPositions(List<String> terms, String input) {
        // Matching runs on the space-cut text. When spaces were cut, the merged points are mapped
        // back to input's coordinates; otherwise posListToString formats them directly.
        Pair<String, List<Integer>> inputSpaces = cutSpaceStr(input);
        String strNoSpace = inputSpaces.first;
        List<Integer> spacePosition = inputSpaces.second;

        List<Point> points = getPoints(terms, strNoSpace);
        if (points == null) {
            DmpLog.report(TAG, "get points is empty");
            return null;
        }

        List<Point> mergePoints = HighlightParser.merge(points);
        if (spacePosition.isEmpty()) {
            return posListToString(mergePoints);
        } else {
            return translatePosBySpace(mergePoints, spacePosition);
        }
    }

    private List<Point> getPoints(List<String> terms, String inputStrNoSpace) {
        List<Point> pointList = new ArrayList<>();
        // The pinyin table is filled on the first all-letter term and reused for the remaining
        // terms.
        ArrayList<ArrayList<String>> chineseToPinyin = new ArrayList<>();
        PinyinHelper phelper = new PinyinHelper();

        for (String term : terms) {
            HighlightParser highlightParser = new HighlightParser.Builder()
                    .setKeyword(term)
                    .setIsCrop(false)
                    .setHighlightCounter(false)
                    .build();
            List<Point> tmp = highlightParser.getPosition(inputStrNoSpace);

            DmpLog.debug(TAG, "term: " + DmpLog.sanitize(term) + "  points: " + DmpLog.sanitize(tmp));

            if (tmp != null && !tmp.isEmpty()) {
                pointList.addAll(tmp);
            }

            // Pinyin matching is skipped when disabled in config or when the term has any
            // non-letter; unlike highlightTitle, no region check is made.
            if (!mIsMatchPinYin) {
                DmpLog.debug(TAG, "config need match pinyin");
                continue;
            }

            if (!SearchSettingsUtil.isAllLetters(term)) {
                DmpLog.debug(TAG, "input term is not full pinyin");
                continue;
            }

            if (chineseToPinyin == null || chineseToPinyin.isEmpty()) {
                chineseToPinyin = phelper.convertToPinyinForCharacter(inputStrNoSpace);
            }

            List<Point> pinyinPoints = new ArrayList<>();
            highlightPinyinInTitle(chineseToPinyin, phelper, pinyinPoints, term);
            DmpLog.debug(TAG, "pinyinPoints = " + pinyinPoints);

            if (!pinyinPoints.isEmpty()) {
                pointList.addAll(pinyinPoints);
            }

        }

        // Returning null rather than an empty list signals no match, and
        // calculateHighlightPositions checks for null.
        if (pointList.isEmpty()) {
            DmpLog.debug(TAG, "in get points , no match highlight content ");
            return null;
        }

        return pointList;
    }

    /**
     * Delegates to getTerms with the request and document info.
     */
    private List<String> getQueryTerms(SyntaxRequest input, CombineDocInfo docInfo, String inPutString) {
        return getTerms(input, docInfo);
    }

    /**
     * Unions like-recall keywords with posting-hit terms, dropping any posting term that contains
     * a like keyword ("wen" drops "wenjian"). When both sides are empty the result is an empty
     * list, which highlight treats as nothing to highlight.
     */
    public List<String> getTerms(SyntaxRequest request, CombineDocInfo docInfo) {
        Set<String> terms = new HashSet<>();

        List<String> likeHitTerms = likeRecallHitTerm(request, docInfo);

        if (likeHitTerms != null && !likeHitTerms.isEmpty()) {
            terms.addAll(likeHitTerms);
        } else {
            DmpLog.debug(TAG, "like hit keyword is null");
        }

        List<String> postingHitTerms = postingsRecallHitTerm(request, docInfo);

        if (postingHitTerms != null && !postingHitTerms.isEmpty()) {
            if (likeHitTerms != null && !likeHitTerms.isEmpty()) {
                for (String term : postingHitTerms) {
                    if (likeHitTerms.stream().anyMatch(term::contains)) {
                        DmpLog.debug(TAG, "term contains like words");
                    } else {
                        terms.add(term);
                    }
                }
            } else {
                terms.addAll(postingHitTerms);
            }
        } else {
            DmpLog.debug(TAG, "posting recall hit term is null");
        }

        List<String> param = new ArrayList<>(terms);
        DmpLog.debug(TAG, "postingsHitTerms = " + postingHitTerms);
        DmpLog.debug(TAG, "likeHitTerms = " + likeHitTerms);
        DmpLog.debug(TAG, "terms = " + param);
        return param;
    }

    //获取和归一化模糊召回命中的关键词
    private static List<String> likeRecallHitTerm(SyntaxRequest request, CombineDocInfo docInfo) {
        if (docInfo == null) {
            DmpLog.debug(TAG, "docInfo is null");
            return null;
        }
        List<BaseRecallStrategy> recallStrategies = request.getRecallStrategies();
        // Each field type is used as an index into the request's recall strategy list, and only
        // substring-match strategies are kept.
        List<BaseRecallStrategy> likeHitTerms = docInfo.getFieldTypes().stream()
                .map(recallStrategies::get)
                .filter(recall -> recall instanceof SubstringMatchRecallStrategy)
                .collect(Collectors.toList());
        if (likeHitTerms != null && !likeHitTerms.isEmpty()) {
            // Keywords get the same normalization as the highlighted text; a null keyword stays
            // null through both steps and is filtered out.
            return likeHitTerms.stream()
                    .map(o -> fullToHalfNormalize(normalizeTitle(((SubstringMatchRecallStrategy) o).getKeyword())))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        } else {
            DmpLog.debug(TAG, "this doc is not like recall");
            return null;
        }
    }

    //获取倒排召回命中的关键词（包含同义词）
    private static List<String> postingsRecallHitTerm(SyntaxRequest request, CombineDocInfo docInfo) {
        if (docInfo == null) {
            DmpLog.debug(TAG, "docInfo is null");
            return null;
        }
        List<Short> fieldList = docInfo.getFieldTypes();
        List<BaseRecallStrategy> recallStrategies = request.getRecallStrategies();
        Set<String> hitTerms = new HashSet<>();
        // Each field type indexes the recall strategy list; for default strategies, the document's
        // hit bytes for that field select which of the strategy's terms matched. Results from all
        // fields merge through a set, so order is unspecified and the list may be empty.
        for (short field : fieldList) {
            BaseRecallStrategy strategy = recallStrategies.get(field);
            if (!(strategy instanceof DefaultRecallStrategy)) {
                continue;
            }
            List<String> terms = postingsRecallHitTerm(((DefaultRecallStrategy) strategy).getTerms(), docInfo.getBytesOf(field));
            if (terms != null && !terms.isEmpty()) {
                hitTerms.addAll(terms);
            }
        }
        return new ArrayList<>(hitTerms);
    }

    private static List<String> postingsRecallHitTerm(List<QueryTermInfo> queryTermInfos, byte[] hitTermIds) {
        if (hitTermIds == null || hitTermIds.length == 0) {
            DmpLog.debug(TAG, "hit terms is null");
            return null;
        }

        // Each set bit position is used as an index into queryTermInfos, so every set bit must be
        // below its size.
        ArrayList<Integer> hitTermIdList = BitArrayUtils.getSetBits(hitTermIds);
        if (hitTermIdList == null || hitTermIdList.isEmpty()) {
            DmpLog.debug(TAG, "postings recall hit term ids is null");
            return null;
        }

        List<QueryTermInfo> hitTerms = new ArrayList<>();
        for (Integer id : hitTermIdList) {
            QueryTermInfo info = queryTermInfos.get(id);
            DmpLog.debug(TAG, "hit term ,info : " + info);
            hitTerms.add(info);
        }
        if (hitTerms.isEmpty()) {
            DmpLog.debug(TAG, "postings recall hit term info is null");
            return null;
        }
        // Non-synonym terms sort before synonyms, longer words first within each group; returning
        // -1 when only o2 is a synonym places o1 first.
        hitTerms.sort((o1, o2) -> {
            if (o2.getIsSynTerm() && !o1.getIsSynTerm()) {
                return -1;
            } else if (!o2.getIsSynTerm() && o1.getIsSynTerm()) {
                return 1;
            }
            return o2.getWord().length() - o1.getWord().length();
        });
        return hitTerms.stream().map(QueryTermInfo::getWord).collect(Collectors.toList());
    }

    /**
     * Logs a segmented term's word and type.
     */
    private static void logTermForExport(SimpleTerm term) {
        DmpLog.debug(TAG, "高亮分词结果 : " + term.getWord() + "  type: " + term.getType());
    }
}

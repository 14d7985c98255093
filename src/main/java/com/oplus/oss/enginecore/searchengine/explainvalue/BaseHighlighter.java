/*
 * Shared highlighting logic: it finds where query terms occur in a text and encodes those spans as
 * a position string stored beside the text in a JSONObject. The text is first normalized
 * (traditional to simplified, then lowercase), and single spaces that touch no ASCII letter are
 * cut out. Literal matches from HighlightParser, plus pinyin matches for all-letter terms, are
 * gathered as Points, merged, and shifted back past the cut spaces. Each Point holds a start index
 * and an end index one past the last matched character. Subclasses override highlight and reuse
 * the static helpers; the constructor needs a search context that holds the current request.
 */
package com.oplus.oss.enginecore.searchengine.explainvalue;

import android.graphics.Point;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import com.oplus.oss.common.eventtrack.BuriedManager;
import com.oplus.oss.common.eventtrack.BuriedModel;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.PinyinHelper;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.config.IndexConfig;
import com.oplus.oss.config.OSSConfig;
import com.oplus.oss.enginecore.base.FieldStore;
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo;
import com.oplus.oss.enginecore.searchengine.SearchContextHolder;
import com.oplus.oss.enginecore.searchengine.queryparser.QueryParserProxy;
import com.oplus.oss.enginecore.searchengine.recallstrategy.BaseRecallStrategy;
import com.oplus.oss.enginecore.searchengine.recallstrategy.DefaultRecallStrategy;
import com.oplus.oss.enginecore.searchengine.recallstrategy.SearchSettingsUtil;
import com.oplus.oss.enginecore.searchengine.syntax.SyntaxRequest;
import com.search.queryparser.textparser.QueryTermInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseHighlighter implements IHighlighter {
    private static final String TAG = "BaseHighlighter";
    protected static final String POSITION_KEY_NAME = "position";
    protected static final String CONTENT_KEY_NAME = "content";
    protected static final String HAS_PREFIX_KEY = "hasPrefix";
    protected static final String HAS_SUFFIX_KEY = "hasSuffix";
    /**
     * A space is cut only when neither neighbour is an ASCII letter, so "中 文" becomes "中文" while
     * the space in "a b" is kept.
     */
    protected static final String CUT_SPACE_REGEX = "(?<![a-zA-Z])( )(?![a-zA-Z])";
    protected static final Pattern CUT_SPACE_PATTERN = Pattern.compile(CUT_SPACE_REGEX);

    /**
     * Store column id of mField in the index config, cast to short; subclasses use it to read the
     * field value.
     */
    protected short mFieldId;
    protected String mField;
    /**
     * Resource of the current index, sent along with the error event raised in highlightTitle.
     */
    protected String mResourceName;

    public BaseHighlighter() {

    }

    /**
     * The index id is taken from the request held by SearchContextHolder, so this must run inside
     * an active search; mResourceName and mFieldId both come from that index's config.
     */
    public BaseHighlighter(String field) {
        mField = field;
        int index = SearchContextHolder.getContext().getSyntaxRequest().getIndexID();
        IndexConfig indexConfig = ConfigManager.getInstance().getIndexConfig(index);
        mResourceName = indexConfig.getResource();
        mFieldId = (short) indexConfig.getStoreFieldId(field);
    }

    @Override
    public Map<String, JSONObject> highlight(SyntaxRequest input, FieldStore fieldStore, SparseArray<Long> tableInfoMap, CombineDocInfo docInfo) {
        // The base class produces no highlights; subclasses return a map from field name to
        // highlight JSON.
        return null;
    }

    /**
     * Collects the QueryTermInfo lists of every DefaultRecallStrategy in request order, skipping
     * other strategy types and null or empty lists; duplicates are kept.
     */
    public List<QueryTermInfo> getQueryTermInfos(SyntaxRequest request) {
        List<BaseRecallStrategy> recallStrategies = request.getRecallStrategies();
        List<QueryTermInfo> queryTermInfos = new ArrayList<>();
        for (BaseRecallStrategy strategy : recallStrategies) {

            if (!(strategy instanceof DefaultRecallStrategy)) {
                continue;
            }

            List<QueryTermInfo> tmp = ((DefaultRecallStrategy) strategy).getTerms();

            if (tmp != null && !tmp.isEmpty()) {
                queryTermInfos.addAll(tmp);
            }


        }
        return queryTermInfos;
    }

    /**
     * Reads the same source as getQueryTermInfos but keeps only the words, deduplicated through a
     * HashSet, so the returned order is unspecified.
     */
    public List<String> getTerms(SyntaxRequest request) {
        Set<String> terms = new HashSet<>();
        List<BaseRecallStrategy> recalls = request.getRecallStrategies();

        for (BaseRecallStrategy recall : recalls) {
            if (!(recall instanceof DefaultRecallStrategy)) {
                continue;
            }
            List<QueryTermInfo> tmps = ((DefaultRecallStrategy) recall).getTerms();
            for (QueryTermInfo queryTermInfo : tmps) {
                terms.add(queryTermInfo.getWord());
            }
        }
        return new ArrayList<>(terms);
    }

    //高亮拼音
    public void highlightPinyinInTitle(ArrayList<ArrayList<String>> chineseToPinyin, PinyinHelper pinyinHelper, List<Point> pinyinPoints, String pinyinKey)
    {
        if (chineseToPinyin == null || chineseToPinyin.isEmpty())
        {
            return ;
        }
        // A miss advances one character and a hit jumps past the whole match, so pinyin matches
        // never overlap; if matchPinyinSegments returns 2 for start 0, Point(0, 3) is added and
        // scanning resumes at 3.
        for (int start = 0; start < chineseToPinyin.size();)
        {
            Point point = new Point(-1, -1);
            point.x = start;
            // end is the index of the last character covered by the key starting at start, or -1
            // when nothing matches there.
            int end = pinyinHelper.matchPinyinSegments(chineseToPinyin, start, pinyinKey);

            if (end == -1)
            {
                start += 1;
            }
            else
            {
                point.y = end + 1;
                pinyinPoints.add(point);
                start = end + 1;
            }
        }
    }

    //计算title中高亮部分的位置。
    public JSONObject highlightTitle(List<String> terms, String sourceTitle)
    {
        // Positions are found in this normalized text, but the JSON content returned at the end is
        // the untouched sourceTitle.
        String input = normalizeTitle(sourceTitle);
        if (input == null)
        {
            return null;
        }
        Pair<String, List<Integer>> inputSpaces = cutSpaceStr(input);
        List<Point> pointList = new ArrayList<>();
        PinyinHelper pinyinHelper = new PinyinHelper();
        ArrayList<ArrayList<String>> pyWords = new ArrayList<>();
        // Pinyin matching applies only in the domestic region and only to terms made solely of
        // letters, and it adds to the literal matching below rather than replacing it.
        for (String term: terms)
        {
            // 英文匹配拼音时，获取到拼音列表
            if (TextUtils.equals(OSSConfig.getInstance().getRegion(), "domestic")
                    && SearchSettingsUtil.isAllLetters(term))
            {
                // The pinyin table is built once per call from the space-cut text and reused for
                // later terms.
                if (pyWords.isEmpty())
                {
                    pyWords = pinyinHelper.convertToPinyinForCharacter(inputSpaces.first);
                }
                highlightPinyinInTitle(pyWords, pinyinHelper, pointList, term);
            }
            HighlightParser highlightParser = new HighlightParser.Builder().setKeyword(term).setIsCrop(false).setHighlightCounter(false).build();
            List<Point> tmp = highlightParser.getPosition(inputSpaces.first);
            if (tmp != null) {
                pointList.addAll(tmp);
            }
        }

        if (pointList.size() == 0)
        {
            return null;
        }

        List<Point> points = HighlightParser.merge(pointList);
        String result = null;
        // When spaces were cut, the merged points are shifted back into the coordinates of input;
        // otherwise they are already correct.
        if (!inputSpaces.second.isEmpty())
        {
            result = translatePosBySpace(points, inputSpaces.second);
        }
        else
        {
            result = posListToString(points);
        }
        if (result == null)
        {
            return null;
        }

        // A "-1" in the string means a point kept a negative coordinate; such a result is logged,
        // reported as coded event 153 with the resource name, and dropped.
        if (result.contains("-1"))
        {
            DmpLog.debug(TAG, "highlight error, input: " + DmpLog.sanitize(input) + ", posStr: " + result);
            BuriedManager.getInstance().submit(BuriedModel.createCodedEvent(153, 1, ":highlight error", mResourceName, null, null));

            return null;
        }
        return setJSONObject(sourceTitle, result);
    }

    /**
     * Builds {content, position}; a JSONException is logged and the object is returned with
     * whatever was put before it.
     */
    public static JSONObject setJSONObject(String contentName, String positionName) {
        JSONObject object = new JSONObject();

        try {
            object.put(CONTENT_KEY_NAME, contentName);
            object.put(POSITION_KEY_NAME, positionName);
        } catch (JSONException e) {
            DmpLog.error(TAG, "setJSONObject error: " + e.getMessage());
        }
        return object;
    }

    // 去除非英文字母之间的空格，并记录这些空格的位置
    public static Pair<String, List<Integer>> cutSpaceStr(String strVal) {
        // Recorded positions are matcher.start() values in strVal's own coordinates, in ascending
        // order, which translatePosBySpace expects. Example: "中 文 a b" gives "中文 a b" and [1],
        // because the spaces beside a and b stay.
        Matcher matcher = CUT_SPACE_PATTERN.matcher(strVal);

        List<Integer> spacePositionList = new ArrayList<>();
        while (matcher.find()) {
            spacePositionList.add(matcher.start());
            int end = matcher.end();
        }
        if (spacePositionList.isEmpty()) {
            return new Pair<String, List<Integer>>(strVal, spacePositionList);
        }

        // replaceAll resets the matcher, so it rescans the whole string even though the find loop
        // above consumed it.
        String replaceMatchStr = matcher.replaceAll("");
        return new Pair<String, List<Integer>>(replaceMatchStr, spacePositionList);
    }

    /**
     * check all space position in txt
     */
    private static ArrayList<Integer> findAllSpacePos(String str) {
        ArrayList<Integer> spacePositions = new ArrayList<>();

        // Each hit restarts the search one past the found space, and indexOf returning -1 ends the
        // loop; "a b c" gives [1, 3]. Unlike cutSpaceStr, neighbours are not checked.
        for(int pos = 0;;) {
            pos = str.indexOf(' ', pos);
            if(-1 != pos){
                spacePositions.add(pos);
            } else {
                break;
            }

            pos++;
        }
        return spacePositions;
    }

    public static String normalizeTitle(String o) {
        if(null == o) {
            return null;
        }
        // A null input or a null conversion result both yield null; lowercasing uses the default
        // locale.
        String simp = QueryParserProxy.getInstance().traditionToSimplified(o);
        if(simp == null)
            return null;
        return simp.toLowerCase();
    }

    public static String fullToHalfNormalize(String str) {
        if(TextUtils.isEmpty(str)) {
            DmpLog.debug(TAG, "str is empty");
            return str;
        }

        char[] chr = str.toCharArray();

        for(int idx = 0; idx < chr.length; ++idx) {
            // Chars are mapped in place, so length and indices are unchanged. The ideographic
            // space becomes ' ', and full-width forms 65281..65375 drop by 65248; for example 'Ａ'
            // (65313) becomes 'A' (65).
            if(chr[idx] == '　') {
                chr[idx] = ' ';
            } else if(chr[idx] > 65280 && chr[idx] < 65376) {
                chr[idx] = (char)(chr[idx] - 65248);
            }
        }
        return new String(chr);
    }

    public static String posListToString(List<Point> points) {
        // Merging first lets callers pass unmerged or overlapping points.
        return HighlightParser.posListToString(HighlightParser.merge(points));
    }

    public static String getContentKeyName() {
        return CONTENT_KEY_NAME;
    }

    public static String getPositionKeyName() {
        return POSITION_KEY_NAME;
    }

    /**
     * 根据被去除的空格位置，把高亮位置还原为原字符串中的位置
     */
    public static String translatePosBySpace(List<Point> pointsWithSpecialPosition, List<Integer> spaces) {
        // Points are taken to be in ascending order. Space indices are ascending and in
        // original-string coordinates. For each space, the first point passing it gets its end
        // moved by one, plus its start if the start is at or past the space. Every later point
        // moves by one. Points are changed in place. Example: "中 文" cut to "中文", with point (0, 2)
        // and space 1, gives "0 3".
        for(int idx = 0; idx < spaces.size(); ++ idx)
        {

            // The flag is reset for each space: once one point has absorbed this space, every
            // following point shifts as a whole.
            int hasSpace = 0;

            int Spaceidx =spaces.get(idx);

            for(int i = 0; i < pointsWithSpecialPosition.size(); ++ i) {
                Point point = pointsWithSpecialPosition.get(i);
                if (hasSpace != 0) {
                    point.x = point.x + 1;
                    point.y = point.y + 1;
                } else {
                    if (point.x >= Spaceidx || point.y > Spaceidx) {
                        if (point.x >= Spaceidx) {
                            point.x = point.x + 1;
                        }
                        point.y = point.y + 1;
                        hasSpace = 1;
                    }
                }
            }
        }

        // The output is "x1 y1 x2 y2 ...", one pair per point; an empty list yields an empty
        // string.
        StringBuilder str = new StringBuilder();
        for (int idx = 0; idx < pointsWithSpecialPosition.size(); ++idx) {
            str.append(' ');
            str.append(pointsWithSpecialPosition.get(idx).x);
            str.append(' ');
            str.append(pointsWithSpecialPosition.get(idx).y);
        }
        return str.toString().trim();
    }

}

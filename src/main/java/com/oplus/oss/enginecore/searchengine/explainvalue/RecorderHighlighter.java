/*
 * Highlights recorder search results in either the title or the content field, chosen by mField.
 * getTerms supplies the raw keyword first, then the query words whose field matches mField,
 * longest first. For the title, highlightTitle does the work. For content, newlines are stripped,
 * a HighlightParser crops the text around the terms, and a second parser finds the term positions
 * in that cropped text. The crop window defaults to 30 characters each side and can be overridden
 * through the constructor.
 */
package com.oplus.oss.enginecore.searchengine.explainvalue;

import android.graphics.Point;
import android.text.TextUtils;
import android.util.SparseArray;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.enginecore.base.FieldStore;
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo;
import com.oplus.oss.enginecore.searchengine.syntax.SyntaxRequest;
import com.search.queryparser.textparser.QueryTermInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class RecorderHighlighter extends BaseHighlighter {
    private static final String CONTENT = "highlight";
    private static final String DISPLAY_NAME = "display_name";
    private static final String DISPLAY_NAME_PINYIN = "display_name_search_PinYin";
    private static final String DISPLAY_NAME_SEARCH = "display_name_search";
    private static final String DISPLAY_NAME_SUBSTRING = "display_name_subString";
    private static final String DIVIDER = ",";
    private static final int LEGAL_LENGTH = 2;
    private static final int PREFIX_COUNT = 30;
    private static final int SUFFIX_COUNT = 30;
    private static final String TAG = "RecorderHighlighter";
    private static final String TEXT_CONTENT = "text_content";
    private static final String TEXT_CONTENT_CHARACTER = "text_content_character";
    protected int mPrefixCount = PREFIX_COUNT;
    protected int mSuffixCount = SUFFIX_COUNT;

    /**
     * countParas has the form "prefix,suffix", e.g. "20,40", and is applied only when it has
     * exactly two parts that are both positive. A non-numeric part makes Integer.parseInt throw
     * NumberFormatException.
     */
    public RecorderHighlighter(String field, String countParas) {
        super(field);
        if (countParas != null) {
            String[] paraArray = countParas.split(",");
            if (paraArray.length == LEGAL_LENGTH) {
                int prefixCount = Integer.parseInt(paraArray[0]);
                int suffixCount = Integer.parseInt(paraArray[1]);
                if (prefixCount > 0 && suffixCount > 0) {
                    this.mPrefixCount = prefixCount;
                    this.mSuffixCount = suffixCount;
                }
            }
        }
    }

    private String calculateHighlightContent(String content, List<String> terms) {
        HighlightParser parser = new HighlightParser.Builder().setKeywords(terms).setIsCrop(true).setPrefixCount(this.mPrefixCount).setSuffixCount(this.mSuffixCount).build();
        return parser.getContent(content);
    }

    /**
     * A term counts only when its field belongs to the field this highlighter was built for.
     */
    private boolean isContentField(String field) {
        return CONTENT.equals(this.mField) && TEXT_CONTENT.equals(field);
    }

    private boolean isTitleField(String field) {
        return DISPLAY_NAME.equals(this.mField) && (DISPLAY_NAME_SEARCH.equals(field) || DISPLAY_NAME_PINYIN.equals(field) || DISPLAY_NAME_SUBSTRING.equals(field));
    }

    @Override
    public List<String> getTerms(SyntaxRequest request) {
        List<String> terms = new ArrayList<>();
        List<QueryTermInfo> tis = getQueryTermInfos(request);
        // Longest words first
        Collections.sort(tis, new Comparator<QueryTermInfo>() {
            @Override
            public int compare(QueryTermInfo o1, QueryTermInfo o2) {
                // Subtracting lengths cannot overflow, because string lengths are never negative.
                return o2.getWord().length() - o1.getWord().length();
            }
        });
        terms.add(request.getKeyword());
        for (QueryTermInfo info : tis) {
            String field = info.getField();
            if (isTitleField(field) || isContentField(field)) {
                terms.add(info.getWord());
            }
        }
        return terms;
    }

    @Override
    public Map<String, JSONObject> highlight(SyntaxRequest request, FieldStore fieldStore, SparseArray<Long> sparseArray, CombineDocInfo docInfo) {
        Map<String, JSONObject> map = new HashMap<>();
        JSONObject result;
        List<String> terms = getTerms(request);
        String field = this.mField;
        switch (field) {
            case CONTENT:
                result = highlightContent(terms, fieldStore.getFieldName(ConfigManager.getInstance().getResourceId("recorder")));
                break;
            case DISPLAY_NAME:
                result = highlightTitle(terms, (String) fieldStore.getFieldValue(this.mFieldId));
                break;
            default:
                DmpLog.error(TAG, "highlight field [" + this.mField + "] not support");
                return map;
        }
        if (result == null) {
            return null;
        }
        map.put(this.mField, result);
        return map;
    }

    /**
     * Cropping happens first, and positions are then computed on the cropped text, so they index
     * into the returned highlightMsg rather than the original content. A null crop gives an empty
     * JSONObject, whereas no positions give null.
     */
    public JSONObject highlightContent(List<String> termList, String originContent) {
        if (originContent == null || originContent.length() == 0) {
            return null;
        }
        // Newlines are removed before cropping, so content made only of newlines returns null.
        String content = originContent.replace("\n", "");
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        String highlightMsg = calculateHighlightContent(content, termList);
        if (highlightMsg == null) {
            return new JSONObject();
        }
        HighlightParser highlightParser = new HighlightParser.Builder().setKeywords(termList).setPrefixCount(this.mPrefixCount).setSuffixCount(this.mSuffixCount).setHighlightCounter(false).build();
        List<Point> posList = highlightParser.getPosition(highlightMsg);
        if (posList == null) {
            return null;
        }
        String highlightPos = HighlightParser.posListToString(posList);
        if (TextUtils.isEmpty(highlightPos)) {
            return null;
        }
        return BaseHighlighter.setJSONObject(highlightMsg, highlightPos);
    }
}

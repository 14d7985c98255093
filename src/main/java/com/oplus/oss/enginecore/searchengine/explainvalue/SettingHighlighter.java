/*
 * Computes highlight ranges for a settings search result and returns them as JSON keyed by the
 * highlighted field. The constructor resolves store field ids from the index config of the current
 * search: the highlighted field, plus the title and breadcrumb text and pinyin fields. For each
 * query term, highlight collects start and end points. In the domestic region, letter-only terms
 * go to the title or breadcrumb helpers; every other term goes to HighlightParser over the field's
 * stored value. The points are then joined through the inherited posListToString.
 */
package com.oplus.oss.enginecore.searchengine.explainvalue;

import android.graphics.Point;
import android.util.SparseArray;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.PinyinHelper;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.config.IndexConfig;
import com.oplus.oss.config.OSSConfig;
import com.oplus.oss.enginecore.base.FieldStore;
import com.oplus.oss.enginecore.searchengine.SearchContextHolder;
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo;
import com.oplus.oss.enginecore.searchengine.recallstrategy.SearchSettingsUtil;
import com.oplus.oss.enginecore.searchengine.syntax.SyntaxRequest;
import com.search.queryparser.utils.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SettingHighlighter extends BaseHighlighter {
    private static final String TAG = "SettingHighlighter";
    private static final String DATA_TITLE = "data_title";
    private static final String FIRST_PINYIN_TITLE = "first_pinyin_title";
    private static final String WHOLE_PINYIN_TITLE = "whole_pinyin_title";
    private static final String WHOLE_PINYIN_TITLE_TAG = "whole_pinyin_title_tag";
    private static final String BREADCRUMBS = "breadCrumbs";
    private static final String FIRST_PINYIN_BREADCRUMBS = "first_pinyin_breadCrumbs";
    private static final String WHOLE_PINYIN_BREADCRUMBS = "whole_pinyin_breadCrumbs";
    private static final String WHOLE_PINYIN_BREADCRUMBS_TAG = "whole_pinyin_breadCrumbs_tag";

    /**
     * Name of the field being highlighted; highlight uses it both to choose the title or
     * breadcrumb path and as the key of the returned map.
     */
    private final String mField;
    /**
     * Store field id of mField; its value is the text that the highlight positions refer to and
     * that goes into the result JSON.
     */
    private final Short mFieldNum;
    private final short mDataTitleFieldId;
    private final short mFirstPinyinTitleFieldId;
    private final short mWholePinYinFieldId;
    private final short mWholePinYinTitleTagFieldId;
    private final short mBreadCrumbsFieldId;
    private final short mFirstPinYinBreadCrumbsFieldId;
    private final short mWholePinYinBreadCrumbsFieldId;
    private final short mWholePinYinBreadCrumbsTagFieldId;

    /**
     * The second argument is not used; construction is the same as with the one-argument
     * constructor.
     */
    public SettingHighlighter(String field, String ignored) {
        this(field);
    }

    public SettingHighlighter(String field) {
        super(field);
        mField = field;

        // Field ids are looked up in the index config of the index named by the current search
        // context's syntax request; if no config exists for that index the highlighter cannot be
        // built and the constructor throws.
        int resId = SearchContextHolder.getContext().getSyntaxRequest().getIndexID();
        IndexConfig indexConfig = ConfigManager.getInstance().getIndexConfig(resId);
        if (indexConfig == null) {
            DmpLog.error(TAG, "ResourceConfig is null for resId [" + resId + "], field [" + field + "] not supported");
            throw new IllegalStateException("ResourceConfig is null");
        } else {
            DmpLog.debug(TAG, "ResourceConfig found for resId [" + resId + "], field [" + field + "]");
            // Each store field id is narrowed to short to match the short ids this class passes to
            // FieldStore.getFieldValue.
            mFieldNum = (short) indexConfig.getStoreFieldId(field);
            mDataTitleFieldId = (short) indexConfig.getStoreFieldId(DATA_TITLE);
            mFirstPinyinTitleFieldId = (short) indexConfig.getStoreFieldId(FIRST_PINYIN_TITLE);
            mWholePinYinFieldId = (short) indexConfig.getStoreFieldId(WHOLE_PINYIN_TITLE);
            mWholePinYinTitleTagFieldId = (short) indexConfig.getStoreFieldId(WHOLE_PINYIN_TITLE_TAG);
            mBreadCrumbsFieldId = (short) indexConfig.getStoreFieldId(BREADCRUMBS);
            mFirstPinYinBreadCrumbsFieldId = (short) indexConfig.getStoreFieldId(FIRST_PINYIN_BREADCRUMBS);
            mWholePinYinBreadCrumbsFieldId = (short) indexConfig.getStoreFieldId(WHOLE_PINYIN_BREADCRUMBS);
            mWholePinYinBreadCrumbsTagFieldId = (short) indexConfig.getStoreFieldId(WHOLE_PINYIN_BREADCRUMBS_TAG);
        }
    }

    /**
     * Finds where a term falls in the document's breadcrumbs and returns a Point whose x is the
     * start and y the exclusive end, or null when nothing matches. Terms that pass isAllChinese
     * are searched directly in the breadcrumb text; any other term is matched against the
     * lowercased pinyin breadcrumb fields, following the same rules as highLightTitle.
     */
    private Point highLightBreadCrumbs(FieldStore fieldStore, String term) {
        String breadCrumbs;
        String firstPinyin;
        String wholePinyin;
        String pinyinTag;
        if (SearchSettingsUtil.isAllChinese(term)) {
            breadCrumbs = (String) fieldStore.getFieldValue(mBreadCrumbsFieldId);
            if (breadCrumbs == null) {
                return null;
            }
            // Only the first occurrence is used; for example, a two-character term found at index
            // 3 gives Point(3, 5).
            int start = breadCrumbs.indexOf(term);
            if (start == -1) {
                return null;
            }
            int end = start + term.length();
            return new Point(start, end);
        }

        Point resultPoint = null;
        boolean matchResult = false;
        firstPinyin = "";
        wholePinyin = "";
        pinyinTag = "";

        // A missing pinyin field stays an empty string, which the isEmpty checks below treat as no
        // match.
        if (fieldStore.getFieldValue(mFirstPinYinBreadCrumbsFieldId) != null) {
            firstPinyin = ((String) fieldStore.getFieldValue(mFirstPinYinBreadCrumbsFieldId)).toLowerCase();
        }
        if (fieldStore.getFieldValue(mWholePinYinBreadCrumbsFieldId) != null) {
            wholePinyin = ((String) fieldStore.getFieldValue(mWholePinYinBreadCrumbsFieldId)).toLowerCase();
        }
        if (fieldStore.getFieldValue(mWholePinYinBreadCrumbsTagFieldId) != null) {
            pinyinTag = ((String) fieldStore.getFieldValue(mWholePinYinBreadCrumbsTagFieldId)).toLowerCase();
        }


        // Whole pinyin is tried first, with the tag field passed to findPinyinRange; the
        // first-letter pinyin is tried through findMatchRange only when that yields no range.
        if (!TextUtils.isEmpty(wholePinyin) && wholePinyin.contains(term)) {
            resultPoint = PinyinHelper.findPinyinRange(wholePinyin, pinyinTag, term);
            matchResult = resultPoint != null;
        }
        if (!matchResult && !TextUtils.isEmpty(firstPinyin)) {
            if (firstPinyin.contains(term)) {
                resultPoint = PinyinHelper.findMatchRange(firstPinyin, term);
            }
        }
        return resultPoint;
    }

    /**
     * Same lookup as highLightBreadCrumbs, but over the data title and its first-letter pinyin,
     * whole pinyin and pinyin tag fields.
     */
    private Point highLightTitle(FieldStore fieldStore, String term) {
        String dataTitle;
        String firstPinyin;
        String wholePinyin;
        String pinyinTag;
        if (SearchSettingsUtil.isAllChinese(term)) {
            dataTitle = (String) fieldStore.getFieldValue(mDataTitleFieldId);
            if (dataTitle == null) {
                return null;
            }
            // Example: in a four-character title whose last two characters equal a two-character
            // term, start is 2 and end is 2 + 2 = 4, giving Point(2, 4).
            int start = dataTitle.indexOf(term);
            if (start == -1) {
                return null;
            }
            int end = start + term.length();
            return new Point(start, end);
        }

        Point resultPoint = null;
        boolean matchResult = false;
        firstPinyin = "";
        wholePinyin = "";
        pinyinTag = "";

        if (fieldStore.getFieldValue(mFirstPinyinTitleFieldId) != null) {
            firstPinyin = ((String) fieldStore.getFieldValue(mFirstPinyinTitleFieldId)).toLowerCase();
        }
        if (fieldStore.getFieldValue(mWholePinYinFieldId) != null) {
            wholePinyin = ((String) fieldStore.getFieldValue(mWholePinYinFieldId)).toLowerCase();
        }
        if (fieldStore.getFieldValue(mWholePinYinTitleTagFieldId) != null) {
            pinyinTag = ((String) fieldStore.getFieldValue(mWholePinYinTitleTagFieldId)).toLowerCase();
        }


        // If the whole pinyin contains the term but findPinyinRange returns null, matchResult
        // stays false and the first-letter pinyin is checked next; if that also fails, null is
        // returned.
        if (!TextUtils.isEmpty(wholePinyin) && wholePinyin.contains(term)) {
            resultPoint = PinyinHelper.findPinyinRange(wholePinyin, pinyinTag, term);
            matchResult = resultPoint != null;
        }
        if (!matchResult && !TextUtils.isEmpty(firstPinyin)) {
            if (firstPinyin.contains(term)) {
                resultPoint = PinyinHelper.findMatchRange(firstPinyin, term);
            }
        }
        return resultPoint;
    }

    /**
     * Returns null when the field store or the highlighted field's value is missing, when getTerms
     * gives null, or when no term produced a position. Otherwise it returns a one-entry map from
     * mField to the JSON that setJSONObject builds from the text and the joined positions.
     */
    @Override
    public Map<String, JSONObject> highlight(SyntaxRequest syntaxRequest, FieldStore fieldStore, SparseArray<Long> sparseArray, CombineDocInfo combineDocInfo) {
        if (fieldStore == null) {
            return null;
        }

        Map<String, JSONObject> highlightInfo = new HashMap<>();
        List<Point> posList = new ArrayList<>();
        String contentValue = (String) fieldStore.getFieldValue(mFieldNum);
        if (contentValue == null) {
            return null;
        }
        List<String> termList = getTerms(syntaxRequest);
        if (termList == null) {
            return null;
        }
        for (String term : termList) {
            // Null terms are skipped; any other term that matches nothing simply adds no points.
            if (term == null) {
                continue;
            }
            // Only in the domestic region do letter-only terms go through the title and breadcrumb
            // pinyin lookup. All other terms, and every term in other regions, go through
            // HighlightParser on the stored field value with cropping off.
            if (android.text.TextUtils.equals(OSSConfig.getInstance().getRegion(), "domestic")) {
                if (SearchSettingsUtil.isAllLetters(term)) {
                    Point point = null;
                    // Only data_title and breadCrumbs have pinyin helpers; for any other field a
                    // letter-only term is logged and contributes no position.
                    if (mField.equals(DATA_TITLE)) {
                        point = highLightTitle(fieldStore, term);
                    } else if (mField.equals(BREADCRUMBS)) {
                        point = highLightBreadCrumbs(fieldStore, term);
                    } else {
                        DmpLog.error(TAG, "highlight field [" + mField + "] not support");
                    }

                    if (point != null) {
                        // A pinyin helper gives at most one Point per term, while HighlightParser
                        // returns a list that is added whole.
                        posList.add(point);
                    }
                } else {
                    List<Point> pointList = new HighlightParser.Builder()
                            .setKeyword(term)
                            .setIsCrop(false)
                            .build()
                            .getPosition(contentValue);
                    if (pointList != null) {
                        posList.addAll(pointList);
                    }
                }
            } else {
                List<Point> pointList = new HighlightParser.Builder()
                        .setKeyword(term)
                        .setIsCrop(false)
                        .build()
                        .getPosition(contentValue);
                if (pointList != null) {
                    posList.addAll(pointList);
                }
            }
        }

        // Positions from all terms are joined in the order they were collected; an empty string
        // from posListToString means nothing matched, so no highlight is returned.
        String pos = posListToString(posList);
        if (TextUtils.isEmpty(pos)) {
            return null;
        }
        DmpLog.debug(TAG, "highlight content: [" + DmpLog.sanitize(contentValue) + "]  position:[" + pos + "]");
        highlightInfo.put(mField, setJSONObject(contentValue, pos));

        return highlightInfo;
    }
}

/*
 * Computes highlight ranges for a local app's name field or alias field and returns them as one
 * JSON entry keyed by the field. highlight checks its inputs, then getTerms gathers the query
 * words that hit the document: keywords of substring-match recall strategies first, then words
 * from default recall strategies whose hit bitmaps mark them. For app_name, letter-only words are
 * matched against the title and its pinyin initials fields, and other words go through
 * HighlightParser. For other_name_index, words are found case-insensitively in the alias text. The
 * collected ranges are serialized in collection order, without merging, by buildHighlightResult.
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
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo;
import com.oplus.oss.enginecore.searchengine.recallstrategy.BaseRecallStrategy;
import com.oplus.oss.enginecore.searchengine.recallstrategy.DefaultRecallStrategy;
import com.oplus.oss.enginecore.searchengine.recallstrategy.SearchSettingsUtil;
import com.oplus.oss.enginecore.searchengine.recallstrategy.SubstringMatchRecallStrategy;
import com.oplus.oss.enginecore.searchengine.syntax.SyntaxRequest;
import com.oplus.oss.enginecore.searchengine.utils.BitArrayUtils;
import com.search.queryparser.textparser.QueryTermInfo;
import com.search.queryparser.utils.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;

/**
 * The type Local app highlighter.
 *
 */
public class LocalAppHighlighter extends BaseHighlighter {
    private static final String TAG = "LocalAppHighlighter";
    /**
     * The field this instance highlights. highlight supports only app_name and other_name_index
     * and returns null for any other field.
     */
    private final String mField;

    /**
     * Store field id of mField, used by isValidInputs and highlight to read the text being
     * highlighted.
     */
    private final Short mFieldNum;
    private static final String APP_NAME = "app_name";
    private static final String FIRST_PINYIN_APP_NAME = "pinyin_initials_index";
    private static final String FIRST_EXPORT_APP_NAME = "app_name_initials_index";
    private static final String APP_NAME_PINYIN = "pinyin_index";
    private static final String APP_OTHER_NAME = "other_name_index";
    /**
     * Store field ids resolved once in the constructor from the localApp index config. Both
     * initials field ids are compared with -1 before their values are read.
     */
    private final short mAppNameFieldId;
    private final short mFirstPinyinAppNameFieldId;
    private final short mFirstExportAppNameFieldId;
    private final short mPinYinAppNameFieldId;
    private final short mOtherAppNameFieldId;
    private static final String SPACE = " ";

    /**
     * Instantiates a new Local app highlighter; the second argument is not used.
     *
     * @param field the field
     * @param ignored not used
     */
    public LocalAppHighlighter(String field, String ignored) {
        this(field);
    }

    /**
     * Instantiates a new Local app highlighter.
     *
     * @param field the field
     */
    public LocalAppHighlighter(String field) {
        super(field);
        mField = field;
        ConfigManager configManager = ConfigManager.getInstance();
        int resId = configManager.getResourceId("localApp");

        IndexConfig localAppConfig = configManager.getIndexConfig(resId);

        // Throws IllegalStateException when no localApp index config exists, so no instance is
        // created without field ids. The ids returned by getStoreFieldId are then narrowed to
        // short.
        if (localAppConfig == null) {
            DmpLog.error(TAG,
                "ResourceConfig is null for resId [" + resId + "], field [" + field + "] not supported"
            );
            throw new IllegalStateException("ResourceConfig is null");
        }

        DmpLog.debug(TAG,
                "ResourceConfig found for resId [" + resId + "], field [" + field + "]"
        );
        mFieldNum = (short) localAppConfig.getStoreFieldId(field);
        // App应用 多字段查询 名称拼音缩写索引
        mAppNameFieldId = (short) localAppConfig.getStoreFieldId(APP_NAME);
        mFirstPinyinAppNameFieldId = (short) localAppConfig.getStoreFieldId(FIRST_PINYIN_APP_NAME);
        mFirstExportAppNameFieldId = (short) localAppConfig.getStoreFieldId(FIRST_EXPORT_APP_NAME);
        mPinYinAppNameFieldId = (short) localAppConfig.getStoreFieldId(APP_NAME_PINYIN);
        mOtherAppNameFieldId = (short) localAppConfig.getStoreFieldId(APP_OTHER_NAME);
    }

    /**
     * 获取倒排召回策略在doc中命中的查询词.
     *
     * @param searchContext the search context
     * @param info          the info
     * @return the list
     */
    private static List<String> postingsRecallHitTerm(
        SyntaxRequest searchContext, CombineDocInfo info
    ) {
        // Each matched field id also serves as an index into the request's recall strategy list,
        // and only DefaultRecallStrategy entries contribute, each with that field's hit bitmap.
        // Words are pooled in a HashSet, so a word that hit several fields appears once and the
        // returned order is not fixed. Returns null only when info is null.
        if (info == null) {
            return null;
        }
        List<Short> matchFields = info.getFieldTypes();
        // Get all recall-strategies.
        List<BaseRecallStrategy> recallStrategies = searchContext.getRecallStrategies();
        // Get match fields' match-terms.
        Set<String> appNameMatch = new HashSet<>();
        for (short id : matchFields) {
            BaseRecallStrategy recallStrategy = recallStrategies.get(id);
            if (recallStrategy instanceof DefaultRecallStrategy) {
                DefaultRecallStrategy defaultRecallStrategy = (DefaultRecallStrategy) recallStrategy;
                List<QueryTermInfo> defaultTerms = defaultRecallStrategy.getTerms();
                byte[] hitBits = info.getBytesOf(id);
                List<String> match = postingsRecallHitTerm(defaultTerms, hitBits);
                if (match != null && !match.isEmpty()) {
                    appNameMatch.addAll(match);
                }
            }
        }
        return new ArrayList<>(appNameMatch);
    }

    /**
     * 根据命中位图获取命中的查询词.
     *
     * @param terms  the terms
     * @param hitBit the hit bit
     * @return the list
     */
    private static List<String> postingsRecallHitTerm(List<QueryTermInfo> terms, byte[] hitBit) {
        // Returns null for a null or empty bitmap, or when getSetBits yields nothing. Otherwise
        // each returned index selects the term at that position in terms.
        if (hitBit == null || hitBit.length == 0) {
            return null;
        }
        ArrayList<Integer> indexArray = BitArrayUtils.getSetBits(hitBit);
        if (indexArray == null || indexArray.isEmpty()) {
            return null;
        }
        List<QueryTermInfo> matchTerms = new ArrayList<>();
        for (Integer index : indexArray) {
            matchTerms.add(terms.get(index));
        }
        // 排序
        matchTerms.sort((curr, next) -> {
            if (next.getIsSynTerm() && !curr.getIsSynTerm()) {
                return -1;
            } else if (!next.getIsSynTerm() && curr.getIsSynTerm()) {
                return 1;
            }
            return next.getWord().length() - curr.getWord().length();
        });
        return matchTerms.stream().map(QueryTermInfo::getWord).collect(
            Collectors.toList());
    }

    /**
     * Returns null when posListToString gives an empty or null string, that is, when no range was
     * found. Otherwise returns a one-entry map from mField to the JSON that setJSONObject builds
     * from the content and the position string.
     */
    private Map<String, JSONObject> buildHighlightResult(String content, List<Point> position) {
        String positionStr = posListToString(position);
        if (TextUtils.isEmpty(positionStr)) {
            return null;
        }
        DmpLog.debug(TAG, "highlight content: [" + DmpLog.sanitize(content) + "]  position:["
            + positionStr + "]");
        Map<String, JSONObject> result = new HashMap<>();
        result.put(mField, setJSONObject(content, positionStr));
        return result;
    }

    /**
     * Searches the lowercased alias for the lowercased key, resuming after each hit so that hits
     * never overlap. For alias WeChat wechat and key we, this yields (0,2) and (7,9). Returns an
     * empty list for an empty key or an empty alias.
     */
    private List<Point> highLightOtherName(FieldStore fieldStore, String key) {
        List<Point> res = new ArrayList<>();
        if (key == null || key.isEmpty()) {
            return res;
        }
        String otherName = (String) fieldStore.getFieldValue(mOtherAppNameFieldId);
        if (otherName == null || otherName.isEmpty()) {
            return res;
        }
        int end = 0;
        int index = -1;
        final String ot = otherName.toLowerCase();
        while (end < otherName.length()) {
            index = ot.indexOf(key.toLowerCase(), end);
            if (index < 0) {
                break;
            }
            end = index + key.length();
            res.add(new Point(index, end));
        }
        return res;
    }

    /**
     * First collects every non-overlapping, case-sensitive occurrence of key in the normalized app
     * name. Then it adds at most one range from an initials field: the app_name_initials_index
     * text in the export region, otherwise the first space-separated token of
     * pinyin_initials_index for which findMatchRange returns a range. Finally,
     * highlightPinyinInTitle adds pinyin-based ranges using the cached per-character pinyin.
     */
    private List<Point> highLightTitle(PinyinHelper pinyinHelper,
            ArrayList<ArrayList<String>> cachedArrayList, FieldStore fieldStore,
            String appName, String key, boolean isExport) {
        List<Point> res = new ArrayList<>();
        int end = 0;
        int index = appName.indexOf(key, 0);
        while (index >= 0) {
            end = index + key.length();
            res.add(new Point(index, end));
            index = appName.indexOf(key, end);
        }
        String firstPinyinAppName;
        String pinyinAppName;
        Point point = null;
        if (isExport) {
            String firstExportAppName = "";
            if (mFirstExportAppNameFieldId != -1
                    && fieldStore.getFieldValue(mFirstExportAppNameFieldId) != null) {
                firstExportAppName =
                    ((String) fieldStore.getFieldValue(mFirstExportAppNameFieldId)).toLowerCase();
            }

            DmpLog.debug(TAG, "keyword=" + key + ", firstExportAppName=" + firstExportAppName);

            // findMatchRange is called only when the lowercased initials text contains key;
            // otherwise point stays null and no initials range is added.
            if (!TextUtils.isEmpty(firstExportAppName) && firstExportAppName.contains(key)) {
                point = PinyinHelper.findMatchRange(firstExportAppName, key);
            }

            if (point != null) {
                res.add(point);
            }
            highlightPinyinInTitle(cachedArrayList, pinyinHelper, res, key);
            return res;
        } else {
            if (mFirstPinyinAppNameFieldId != -1
                && fieldStore.getFieldValue(mFirstPinyinAppNameFieldId) != null) {
                firstPinyinAppName =
                    ((String) fieldStore.getFieldValue(mFirstPinyinAppNameFieldId)).toLowerCase();
            } else {
                firstPinyinAppName = "";
            }
            if (fieldStore.getFieldValue(mPinYinAppNameFieldId) != null) {
                pinyinAppName =
                    ((String) fieldStore.getFieldValue(mPinYinAppNameFieldId)).toLowerCase();
            } else {
                pinyinAppName = "";
            }
            DmpLog.debug(TAG, "keyword=" + key + ", pinyinAppName=" + pinyinAppName
                + ", pinyinAppNameTag=" + ", firstPinyinAppName="
                + firstPinyinAppName);
            if (!TextUtils.isEmpty(firstPinyinAppName) && firstPinyinAppName.contains(key)) {
                // Splitting on spaces tries each initials variant in turn and stops at the first
                // token that yields a range.
                String[] pinyinList = firstPinyinAppName.split(" ");
                for (String pinyin : pinyinList) {
                    point = PinyinHelper.findMatchRange(pinyin, key);
                    if (point != null) {
                        break;
                    }
                }
            }
            if (point != null) {
                res.add(point);
            }
            highlightPinyinInTitle(cachedArrayList, pinyinHelper, res, key);
        }
        return res;
    }

    private boolean isValidInputs(SyntaxRequest searchContext, FieldStore fieldStore) {
        // Requires a field store, a non-null value for mField, and a non-null result from the base
        // class's single-argument getTerms.
        if (fieldStore == null) {
            return false;
        }
        String content = (String) fieldStore.getFieldValue(mFieldNum);
        if (content == null) {
            return false;
        }
        return getTerms(searchContext) != null;
    }

    /**
     * 获取部分匹配的语法.
     *
     * @param searchContext the search context
     * @param info          the info
     * @return the list
     */
    private static List<String> likeRecallHitTerm(SyntaxRequest searchContext, CombineDocInfo info) {
        // Selects the recall strategies that matched this document and are substring-match
        // strategies. Their keywords go through normalizeTitle and full-width to half-width
        // normalization, and nulls are dropped. Returns null when info is null or no such strategy
        // matched.
        if (info == null) {
            return null;
        }
        List<BaseRecallStrategy> recallStrategies = searchContext.getRecallStrategies();
        List<BaseRecallStrategy> subStrategy = info.getFieldTypes().stream()
            .map(recallStrategies::get).filter(item -> item instanceof SubstringMatchRecallStrategy)
            .toList();
        if (subStrategy.isEmpty()) {
            return null;
        }
        return subStrategy.stream().map(item -> {
            return item.getKeyword();
        }).map(BaseHighlighter::normalizeTitle).map(BaseHighlighter::fullToHalfNormalize)
            .filter(Objects::nonNull).collect(Collectors.toList());
    }

    private void processAppNameHighlight(List<String> terms, FieldStore fieldStore,
            String content, List<Point> position) {
        // Positions from highLightTitle and HighlightParser are computed against the normalized
        // app_name value. Pinyin for content is built for the first letter-only keyword and reused
        // while it is non-empty. Non-letter keywords use a non-cropping HighlightParser, whose
        // default hit limit gives at most one range per keyword.
        String appName =
            normalizeTitle((String) fieldStore.getFieldValue(mAppNameFieldId));
        PinyinHelper pinyinHelper = new PinyinHelper();
        // A region equal to export sends highLightTitle down the app_name_initials_index path
        // instead of pinyin_initials_index.
        boolean isExport = android.text.TextUtils.equals(
            OSSConfig.getInstance().getRegion(), "export");
        ArrayList<ArrayList<String>> cachedArrayList = null;
        for (String keyword : terms) {
            if (keyword == null) {
                continue;
            }
            List<Point> extra;
            if (SearchSettingsUtil.isAllLetters(keyword)) {
                if (cachedArrayList == null || cachedArrayList.isEmpty()) {
                    cachedArrayList = pinyinHelper.convertToPinyinForCharacter(content);
                }
                extra = highLightTitle(pinyinHelper, cachedArrayList, fieldStore,
                    appName, keyword, isExport);
            } else {
                extra = new HighlightParser.Builder()
                    .setKeyword(keyword)
                    .setIsCrop(false)
                    .build().getPosition(appName);
            }
            if (extra != null) {
                position.addAll(extra);
            }
        }
    }

    private void processAppOtherNameHighlight(
        List<String> terms, FieldStore fieldStore, List<Point> position
    ) {
        // Appends every alias hit of each non-null term. Ranges from different terms are not
        // merged with each other.
        for (String keyword : terms) {
            if (keyword == null) {
                continue;
            }
            List<Point> extra = highLightOtherName(fieldStore, keyword);
            if (extra != null && !extra.isEmpty()) {
                position.addAll(extra);
            }
        }
    }

    /**
     * Gets terms.
     *
     * @param searchContext the search context
     * @param info          the info
     * @return the terms
     */
    public List<String> getTerms(SyntaxRequest searchContext, CombineDocInfo info) {
        // Substring-match keywords come first, without duplicates. Recall words follow unless they
        // are already present or contain any substring keyword. Example: substring keywords [wei]
        // and recall words [weixin, qq] give [wei, qq]. Always returns a list, possibly empty.
        List<String> matchString = new ArrayList<>();
        Set<String> matchSet = new HashSet<>();
        List<String> sub = likeRecallHitTerm(searchContext, info);
        List<String> match2 = postingsRecallHitTerm(searchContext, info);

        // 先取部分匹配的词
        if (sub != null && !sub.isEmpty()) {
            for (String item : sub) {
                if (!matchSet.contains(item)) {
                    matchString.add(item);
                    matchSet.add(item);
                }
            }
        }
        // 再取倒排召回命中的词，跳过包含部分匹配词的词
        if (match2 != null && !match2.isEmpty()) {
            for (String item : match2) {
                boolean flag = true;
                if (sub != null && !sub.isEmpty()) {
                    flag = sub.stream().noneMatch(item::contains);
                }
                if (flag && !matchSet.contains(item)) {
                    matchString.add(item);
                    matchSet.add(item);
                }
            }
        }
        return matchString;
    }

    @Override
    public Map<String, JSONObject> highlight(
        SyntaxRequest request, FieldStore fieldStore, SparseArray<Long> hitDocVersion,
        CombineDocInfo info
    ) {
        // Returns null for invalid inputs, for an unsupported field, or when no range was found.
        if (!isValidInputs(request, fieldStore)) {
            return null;
        }
        String content = (String) fieldStore.getFieldValue(mFieldNum);
        List<String> terms = getTerms(request, info);
        List<Point> position = new ArrayList<>();
        if (mField.equals(APP_NAME)) {
            processAppNameHighlight(terms, fieldStore, content, position);
        } else if (mField.equals(APP_OTHER_NAME)) {
            processAppOtherNameHighlight(terms, fieldStore, position);
        } else {
            DmpLog.error(TAG,
                    "highlight field [" + mField + "] not support"
            );
            return null;
        }
        return buildHighlightResult(content, position);
    }

}

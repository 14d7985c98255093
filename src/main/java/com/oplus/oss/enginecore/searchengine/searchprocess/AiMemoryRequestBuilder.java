/*
 * Turns a Bundle search request for the AI memory index into the recall, filter, sorter and
 * highlighter configs that the engine process reads through IRequestBuilder. The constructor
 * parses the JSON request and takes the package name from the index text before '#'. build() fills
 * recallStrategies with five single-field substring strategies. It adds a sixth, OR-based posting
 * strategy unless the request's strategy extras turn it off or analysis yields no non-stopword
 * terms. Filters, sorters and highlighters are built afterwards, because the sorters refer to the
 * strategy fields set during recall building. The getters return the mutable lists directly, so
 * they are empty until build() runs.
 */
package com.oplus.oss.enginecore.searchengine.searchprocess;

import android.net.ParseException;
import android.os.Bundle;
import android.util.Pair;

import com.oplus.oss.common.GsonHelper;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.LocaleUtils;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.enginecore.exception.IllegalRequestArgumentException;
import com.oplus.oss.enginecore.searchengine.SearchExpr;
import com.oplus.oss.enginecore.searchengine.filter.HitTermNumberFilter;
import com.oplus.oss.enginecore.searchengine.recallstrategy.DefaultRecallStrategy;
import com.oplus.oss.enginecore.searchengine.recallstrategy.SubstringMatchRecallStrategy;
import com.oplus.oss.enginecore.searchengine.syntax.SyntaxRequest;
import com.oplus.oss.server.search.data.CombinerConfig;
import com.oplus.oss.server.search.data.CommonBriefSorter;
import com.oplus.oss.server.search.data.CommonHighlighter;
import com.oplus.oss.server.search.data.FieldParams;
import com.oplus.oss.server.search.data.FilterConfig;
import com.oplus.oss.server.search.data.Highlighter;
import com.oplus.oss.server.search.data.RecallStrategyConfig;
import com.oplus.oss.server.search.data.RecallStrategyScoreSorter;
import com.oplus.oss.server.search.data.RecallTypeGroupSorter;
import com.oplus.oss.server.search.data.RecallTypeSorter;
import com.oplus.oss.server.search.data.SorterConfig;
import com.search.queryparser.QueryParser;
import com.search.queryparser.base.SyntaxRequest.Extras;
import com.search.queryparser.base.SyntaxRequest.SearchStrategy;
import com.search.queryparser.queryanalyzer.AnalyzedTerm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class AiMemoryRequestBuilder implements IRequestBuilder {
    private static final String TAG = "AiMemoryRequestBuilder";
    /**
     * The anonymous subclass's initializer runs once, when the class is initialized. "packageName"
     * is therefore included only if the AI memory index config has that store field at that
     * moment.
     */
    public static final List<String> COLUMN_NAMES = new ArrayList<String>() {
        {
            add("memoryId");
            add("dataText");
            add("entitiesContents");
            add("keywords");
            add("labels");
            add("sceneType");
            add("screenshot");
            add("subSceneData");
            add("title");
            add("summary");
            add("titleSummary");
            add("createdTime");
            add("creationTimestampMillis");
            add("appName");
            if (ConfigManager.getInstance().getIndexConfig("com.oplus.aimemory#donate_AIMemory")
                    .getStoreFieldConfig("packageName") != null) {
                add("packageName");
            }
        }
    };
    public final Bundle bundle;
    public final SyntaxRequest syntaxRequest;
    /**
     * Cleared and refilled by buildRecallStrategies, and returned directly by getRecallStrategies.
     */
    public List<RecallStrategyConfig> recallStrategies = new ArrayList<>();
    public List<FieldParams> filters = new ArrayList<>();
    public List<SorterConfig> sorters = new ArrayList<>();
    public List<Highlighter> highlighters = new ArrayList<>();
    public String packageName;
    public String taskId;
    public String searchType;
    public int version;
    public String requestJson;
    /**
     * These references let buildSorters name the titleSummary and dataText preference groups. They
     * are null until buildRecallStrategies assigns them.
     */
    public RecallStrategyConfig titleSummaryStrategy;
    public RecallStrategyConfig dataTextStrategy;
    public RecallStrategyConfig appNameStrategy;
    public RecallStrategyConfig labelsStrategy;
    public RecallStrategyConfig attachmentsTextsStrategy;
    /**
     * Set to null when analysis yields no usable words. When isPostingRecall returns false, it
     * keeps whatever an earlier build left in it.
     */
    public RecallStrategyConfig postingRecallStrategy;

    /**
     * Rejects a null bundle with error code 10, and rejects an unparsable request or an index
     * without '#' with code 8.
     */
    public AiMemoryRequestBuilder(Bundle bundle) {
        if (bundle == null) {
            String error = "process param fail, request is null";
            DmpLog.error(TAG, error);
            throw new IllegalRequestArgumentException(error, 10);
        }
        this.bundle = bundle;
        // Bundle.getLong returns 0 for a missing key, so the task ID is "0" rather than null.
        this.taskId = String.valueOf(bundle.getLong("taskID"));
        this.searchType = bundle.getString("searchType");
        this.version = bundle.getInt("version");
        this.requestJson = bundle.getString("request");
        // Gson returns null for a null or empty JSON string, which the check below turns into an
        // error.
        this.syntaxRequest = GsonHelper.syntaxGson.fromJson(requestJson, SyntaxRequest.class);
        if (this.syntaxRequest == null) {
            String error = String.format("convert json to object fail, json[%s]", DmpLog.sanitize(requestJson));
            DmpLog.error(TAG, error);
            throw new IllegalRequestArgumentException(error, 8);
        }
        // For example, the index "com.oplus.aimemory#donate_AIMemory" gives split index 18 and the
        // package name "com.oplus.aimemory".
        int splitIndex = syntaxRequest.getIndex().indexOf("#");
        if (splitIndex == -1) {
            String error = String.format("get package name fail, origin index[%s]", syntaxRequest.getIndex());
            DmpLog.error(TAG, error);
            throw new IllegalRequestArgumentException(error, 8);
        }
        this.packageName = syntaxRequest.getIndex().substring(0, splitIndex);
        DmpLog.debug(TAG, "calling package：" + packageName);
    }

    /**
     * Collects non-stopword words into a set, so repeated words collapse. For analyzed terms
     * "coffee", "the" (stopword) and "coffee", the set is {coffee}, which yields five OR terms,
     * one for each of the five fields. The strategy is appended after the substring strategies
     * already in recallStrategies.
     */
    public final void buildPostingRecall(List<AnalyzedTerm> terms) {
        Set<String> words = terms.stream()
                .filter(term -> !term.isStopword())
                .map(AnalyzedTerm::getWord)
                .collect(Collectors.toSet());
        // Without words, only the substring strategies built earlier are kept for recall.
        if (words.isEmpty()) {
            String msg = "terms is empty, do not need posting recall";
            DmpLog.report(TAG, msg);
            postingRecallStrategy = null;
            return;
        }

        SearchExpr.SearchExprBuilder builder = new SearchExpr.SearchExprBuilder();
        for (String term : words) {
            builder.addOrTerm(new DefaultRecallStrategy.Params.Term(term, "titleSummary", "TOTAL_HIT"))
                    .addOrTerm(new DefaultRecallStrategy.Params.Term(term, "keywords", "TOTAL_HIT"))
                    .addOrTerm(new DefaultRecallStrategy.Params.Term(term, "dataText", "TOTAL_HIT"))
                    .addOrTerm(new DefaultRecallStrategy.Params.Term(term, "labels", "TOTAL_HIT"))
                    .addOrTerm(new DefaultRecallStrategy.Params.Term(term, "appName", "TOTAL_HIT"));
        }

        SearchExpr searchExpr = builder.build();
        postingRecallStrategy = new RecallStrategyConfig("DefaultRecallStrategy", searchExpr.toParams(), 1);
        recallStrategies.add(postingRecallStrategy);
    }

    @Override
    public void build() {
        // Recall strategies must be built first, because buildSorters reads the strategy fields
        // this sets. If the list is empty, filters, sorters and highlighters keep their previous
        // contents.
        buildRecallStrategies();
        if (recallStrategies.isEmpty()) {
            DmpLog.report(TAG, "strategies is empty, do not need build filter&sorter&highlighter");
            return;
        }
        buildFilters();
        buildSorters();
        buildHighlighters();
    }

    @Override
    public List<String> getColumnNames() {
        return COLUMN_NAMES;
    }

    @Override
    public CombinerConfig getCombiner() {
        // The combiner name is fixed, and its params string is a constant marker that is not built
        // from the request.
        String combinerParams = "__unused__";
        return new CombinerConfig("DefaultCombiner", combinerParams);
    }


    @Override
    public List<FieldParams> getFilters() {
        return filters;
    }

    @Override
    public List<Highlighter> getHighlighters() {
        return highlighters;
    }

    @Override
    public String getIndex() {
        return syntaxRequest.getIndex();
    }

    @Override
    public String getOriginQuery() {
        return syntaxRequest.getKeyword();
    }

    @Override
    public int getPageNum() {
        return syntaxRequest.getPageNum();
    }

    @Override
    public int getPageSize() {
        return syntaxRequest.getPageSize();
    }

    @Override
    public List<RecallStrategyConfig> getRecallStrategies() {
        return recallStrategies;
    }

    @Override
    public List<SorterConfig> getSorters() {
        return sorters;
    }

    /**
     * No statistics are requested, and snapshots are never used.
     */
    @Override
    public List<FilterConfig> getStatisticians() {
        return Collections.emptyList();
    }

    @Override
    public String getTaskID() {
        return taskId;
    }

    @Override
    public boolean isUseSnapShot() {
        return false;
    }


    /**
     * Adds at most one HitTermNumberFilter. A percent of exactly 0 means no filter, which covers a
     * missing strategy, missing extras or a zero value. Any non-zero value, including a negative
     * one, adds it.
     */
    public final void buildFilters() {
        filters.clear();
        float percent = getHitTermPercent();
        if (percent == 0) {
            return;
        }

        FieldParams fieldParams = new FieldParams();
        fieldParams.setName("HitTermNumberFilter");
        // 传一个不会出现在召回字段中的占位字段名
        fieldParams.setFieldName("__unused_field__");
        HitTermNumberFilter.Param param = new HitTermNumberFilter.Param();
        param.setFilterPercent(percent);
        param.setFilterOnlyDefaultRecall(true);
        fieldParams.setParams(GsonHelper.toJson(param));
        filters.add(fieldParams);
    }

    /**
     * Highlights the same two fields that define the sorter preference groups.
     */
    public final void buildHighlighters() {
        highlighters.clear();
        highlighters.add(new CommonHighlighter("titleSummary", 0, 0, true, true, 0));
        highlighters.add(new CommonHighlighter("dataText", 0, 0, true, true, 0));
    }

    /**
     * Builds a fresh config whose keyword is the whole raw query, matched as a substring. With
     * several fields, all must match (AND). The callers here pass one field each.
     */
    public final RecallStrategyConfig createSubstringStrategy(String query, String... matchFields) {
        SubstringMatchRecallStrategy.ParamEntity paramEntity = new SubstringMatchRecallStrategy.ParamEntity();
        paramEntity.setFieldNames(matchFields);
        paramEntity.setFieldRelation(SubstringMatchRecallStrategy.ParamEntity.FieldRelation.AND);
        paramEntity.setKeyword(query);
        paramEntity.setSearchContent(false);
        paramEntity.setMatchPattern(SubstringMatchRecallStrategy.ParamEntity.MatchPattern.SUBSTRING);

        String params = GsonHelper.toJson(paramEntity);

        return new RecallStrategyConfig("SubstringMatchRecallStrategy", params, 1);
    }

    /**
     * Results are grouped by which of the titleSummary and dataText substring strategies hit them:
     * both, titleSummary only, or dataText only, listed in that order. Each group is sorted by a
     * score sorter, and creationTimestampMillis is added as a second sorter after the group
     * sorter.
     */
    public final void buildSorters() {
        if (recallStrategies.isEmpty()) {
            DmpLog.report(TAG, "strategies  is empty, do not need recall");
            return;
        }
        // Cleared only after the empty check, so an early return leaves the old sorters in place.
        sorters.clear();

        CommonBriefSorter defaultSorter = new CommonBriefSorter("creationTimestampMillis");

        List<List<RecallStrategyConfig>> preferenceStrategies = List.of(
                List.of(titleSummaryStrategy, dataTextStrategy),
                List.of(titleSummaryStrategy),
                List.of(dataTextStrategy)
        );

        RecallTypeSorter recallTypeSorter = new RecallTypeSorter(recallStrategies, preferenceStrategies);

        Map<List<RecallStrategyConfig>, SorterConfig> sortMap = new HashMap<>();
        SorterConfig scoreSorter = recallStrategies.isEmpty() ? defaultSorter :
                new RecallStrategyScoreSorter(recallStrategies, postingRecallStrategy);
        // All three groups share one score sorter, which receives the posting strategy even when
        // that strategy is null.
        sortMap.put(preferenceStrategies.get(0), scoreSorter);
        sortMap.put(preferenceStrategies.get(1), scoreSorter);
        sortMap.put(preferenceStrategies.get(2), scoreSorter);

        RecallTypeGroupSorter groupSorter = new RecallTypeGroupSorter(recallStrategies, recallTypeSorter, sortMap);
        sorters.add(groupSorter);
        sorters.add(defaultSorter);
    }

    /**
     * Runs in this order: five substring strategies on the raw keyword, then query analysis, then
     * optional posting recall. Because the list is cleared first, repeated calls do not pile up
     * strategies.
     */
    public final void buildRecallStrategies() {
        recallStrategies.clear();
        String query = syntaxRequest.getKeyword();

        titleSummaryStrategy = createSubstringStrategy(query, "titleSummary");
        dataTextStrategy = createSubstringStrategy(query, "dataText");
        appNameStrategy = createSubstringStrategy(query, "appName");
        labelsStrategy = createSubstringStrategy(query, "labels");
        attachmentsTextsStrategy = createSubstringStrategy(query, "attachmentsTexts");

        recallStrategies.add(titleSummaryStrategy);
        recallStrategies.add(dataTextStrategy);
        recallStrategies.add(appNameStrategy);
        recallStrategies.add(labelsStrategy);
        recallStrategies.add(attachmentsTextsStrategy);

        List<String> queries = new ArrayList<>();
        queries.add(query);
        List<String> analyzers = new ArrayList<>();
        analyzers.add("ToLower");
        analyzers.add("ToSimplifiedChinese");
        analyzers.add("ToHalfWidth");

        String index = "com.oplus.aimemory#donate_AIMemory";
        // The language comes from the fixed AI memory index, not from the request's own index.
        String language = LocaleUtils.getLanguageCode(index);

        // The raw query is analyzed as a one-element list with lower-casing, simplified-Chinese
        // and half-width analyzers. A null pair or null result throws android.net.ParseException,
        // which aborts build() after the substring strategies are already added.
        Pair<?, ?> pair = QueryParser.queriesAnalyze(queries, analyzers, "sdk", packageName, language);
        if (pair == null || pair.first == null) {
            String msg = "parse analyzed terms from remote response failed!";
            throw new ParseException(msg);
        }

        @SuppressWarnings("unchecked")
        List<List<AnalyzedTerm>> queriesAnalysis = (List<List<AnalyzedTerm>>) pair.first;
        DmpLog.info(TAG, "query analyze result = " + GsonHelper.toJson(queriesAnalysis));
        List<AnalyzedTerm> terms = new ArrayList<>();
        // Terms from every analyzed query are merged into one list, and null or empty per-query
        // lists are skipped.
        for (int i = 0; i < queriesAnalysis.size(); i++) {
            final List<AnalyzedTerm> t = queriesAnalysis.get(i);
            if (t != null && !t.isEmpty()) {
                terms.addAll(t);
            }
        }

        // 判断是否需要做posting召回
        if (!isPostingRecall(syntaxRequest.getSearchStrategyObj())) {
            DmpLog.debug(TAG, "in note , isPostingRecall = false , do not need posting recall");
            return;
        }

        buildPostingRecall(terms);
    }

    // 根据searchStrategyObj获取计算好的百分比，设置filter参数
    public final float getHitTermPercent() {
        SearchStrategy searchStrategyObj = syntaxRequest.getSearchStrategyObj();
        if ((searchStrategyObj == null)) {
            DmpLog.debug(TAG, "in getHitTermPercent , searchStrategyObj = null");
            return 0;
        }
        Extras extra = searchStrategyObj.getExtra();
        if (extra == null) {
            DmpLog.debug(TAG, "in getHitTermPercent , extra = null");
            return 0;
        }
        float hitTermPercent = extra.getHitTermPercent();
        if (hitTermPercent > 0) {
            DmpLog.debug(TAG, "in getHitTermPercent , isHitTermFilter = true , need filter by hitTermPercent, hitTermPercent = " + hitTermPercent);
            searchStrategyObj.getExecuteResultExtra().executeExtra("HitTermPercent");
        }
        return hitTermPercent;
    }

    // 根据searchStrategyObj判断是否做posting召回
    public final boolean isPostingRecall(SearchStrategy searchStrategyObj) {
        if ((searchStrategyObj == null)) {
            DmpLog.debug(TAG, "isPostingRecall searchStrategyObj = null");
            return true;
        }
        Extras extra = searchStrategyObj.getExtra();
        if (extra == null) {
            DmpLog.debug(TAG, "isPostingRecall extra = null");
            return true;
        }
        DmpLog.debug(TAG, "isPostingRecall get param");
        searchStrategyObj.getExecuteResultExtra().executeExtra("isPostingRecall");
        return extra.getIsPostingRecall();
    }
}

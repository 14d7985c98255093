/*
 * Turns a note search request held in a Bundle into search-engine settings: recall strategies,
 * filters, sorters and highlighters. The constructor reads the task id and other metadata and
 * parses the "request" JSON into a SyntaxRequest. build() must run before the getters are used,
 * and it runs recall building first. The filter, sorter and highlighter steps each return early
 * when recallStrategies is empty. The sorter step reads the title, text and posting strategy
 * fields that recall building sets. The getters hand out the live lists kept in fields, so they
 * reflect the most recent build().
 */
package com.oplus.oss.enginecore.searchengine.searchprocess;

import android.net.ParseException;
import android.os.Bundle;
import android.util.Pair;

import com.oplus.oss.common.GsonHelper;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.exception.IllegalRequestArgumentException;
import com.oplus.oss.enginecore.searchengine.SearchExpr;
import com.oplus.oss.enginecore.searchengine.filter.CommonBriefFilter;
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
import com.search.queryparser.queryanalyzer.AnalyzedTerm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class NoteRequestBuilder implements IRequestBuilder {

    private static final String TAG = "NoteRequestBuilder";

    /**
     * Column names asked of the note index through getColumnNames; List.of makes this list
     * unmodifiable.
     */
    public static final List<String> COLUMN_NAMES = List.of("create_time",
            "encrypted", "folder_id", "local_id",
            "recycle_time", "text", "title",
            "update_time");

    public final Bundle requestArgs;
    public String taskId;
    public String searchType;
    public int version;
    public String requestJson;
    public final SyntaxRequest syntaxRequest;

    /**
     * Order matters here: title substring first, text substring second, then the posting strategy
     * when one is built.
     */
    public List<RecallStrategyConfig> recallStrategies = new ArrayList<>();
    public RecallStrategyConfig titleRecallStrategy;
    public RecallStrategyConfig textRecallStrategy;

    public List<FieldParams> filters = new ArrayList<>();
    public List<SorterConfig> sorters = new ArrayList<>();
    /**
     * Set only when posting recall is built; otherwise it keeps its earlier value, which is null
     * on a first build, and that value is still passed to RecallStrategyScoreSorter.
     */
    public RecallStrategyConfig postingRecallStrategy;
    public List<Highlighter> highlighters = new ArrayList<>();

    public NoteRequestBuilder(Bundle requestArgs) {
        this.requestArgs = requestArgs;
        // A null Bundle fails at once with error code 10, before any field is read.
        if (requestArgs == null) {
            DmpLog.error(TAG, "process param fail, request is null");
            throw new IllegalRequestArgumentException("process param fail, request is null", 10);
        }

        // Bundle.getLong gives 0 for an absent key, so a request with no "taskID" gets task id
        // "0".
        this.taskId = String.valueOf(requestArgs.getLong("taskID"));
        this.searchType = requestArgs.getString("searchType");
        this.version = requestArgs.getInt("version");
        this.requestJson = requestArgs.getString("request");
        this.syntaxRequest = GsonHelper.syntaxGson.fromJson(requestJson, SyntaxRequest.class);
    }

    /**
     * build filters
     */
    private void buildFilters() {
        // No recall strategies means nothing will be searched, so the filters are left untouched.
        if (recallStrategies.isEmpty()) {
            DmpLog.report(TAG, "strategies  is empty, do not need recall");
            return;
        }

        // Clearing happens only after the guard, so an empty strategy list leaves any earlier
        // filters in place.
        filters.clear();
        //filter encrypt
        FieldParams encryptFieldParams = new FieldParams();
        encryptFieldParams.setFieldName("encrypted");
        encryptFieldParams.setName("CommonBriefFilter");
        // Keeps only rows whose "encrypted" field is not equal to "1"; this filter is added on
        // every build that gets past the guard.
        encryptFieldParams.setParams(GsonHelper.toJson(new CommonBriefFilter.Param("1",
                CommonBriefFilter.FilterCondition.NOT_EQUAL)));

        filters.add(encryptFieldParams);
        // getHitTermPercent returns 0 when the search strategy or its extras are absent, or when 0
        // is configured; the filter list then holds only the encryption filter.
        float hitTermPercent = getHitTermPercent();
        if (hitTermPercent == 0) {
            return;
        }
        // filter for hit term
        FieldParams hitTermFieldParams = new FieldParams();
        hitTermFieldParams.setName("HitTermNumberFilter");
        //if field_name not use is safe, use __unused_field__ to instead
        hitTermFieldParams.setFieldName("__unused_field__");
        HitTermNumberFilter.Param param = new HitTermNumberFilter.Param();
        param.setFilterPercent(hitTermPercent);
        // The same percent serialized into the filter params, together with the flag whose setter
        // name limits it to default recall, the kind of strategy that buildRecallStrategies names
        // "DefaultRecallStrategy".
        param.setFilterOnlyDefaultRecall(true);
        hitTermFieldParams.setParams(GsonHelper.toJson(param));
        filters.add(hitTermFieldParams);
    }

    /**
     * build highlighter
     */
    private void buildHighlighters() {
        if (recallStrategies.isEmpty()) {
            DmpLog.report(TAG, "strategies  is empty, do not need recall");
            return;
        }

        highlighters.clear();
        // Title and text get highlighters built from identical arguments, so the two fields are
        // highlighted the same way.
        CommonHighlighter titleHighlighter = new CommonHighlighter("title", 0, 0, true, true, 0);
        highlighters.add(titleHighlighter);
        CommonHighlighter textHighlighter = new CommonHighlighter("text", 0, 0, true, true, 0);
        highlighters.add(textHighlighter);
    }

    /**
     * create SubstringMatchRecallStrategy
     */
    private RecallStrategyConfig createSubstringStrategy(String keyword, String... fieldNames) {
        // Builds a substring-match strategy over the given fields with an AND relation,
        // searchContent off and the keyword as given; its params go to the config as JSON.
        SubstringMatchRecallStrategy.ParamEntity paramEntity = new SubstringMatchRecallStrategy.ParamEntity();
        paramEntity.setFieldNames(fieldNames);
        paramEntity.setFieldRelation(SubstringMatchRecallStrategy.ParamEntity.FieldRelation.AND);
        paramEntity.setKeyword(keyword);
        paramEntity.setSearchContent(false);
        paramEntity.setMatchPattern(SubstringMatchRecallStrategy.ParamEntity.MatchPattern.SUBSTRING);
        return new RecallStrategyConfig("SubstringMatchRecallStrategy", GsonHelper.toJson(paramEntity), 1);
    }

    /**
     * build sorters
     */
    private void buildSorters() {
        if (recallStrategies.isEmpty()) {
            DmpLog.report(TAG, "strategies  is empty, do not need recall");
            return;
        }

        sorters.clear();
        // Used twice: as the fallback inner sorter and as the second entry in the sorter list.
        CommonBriefSorter updateTimeSorter = new CommonBriefSorter("update_time");

        // 1. will combine sorter
        // 2. title and text recall
        // 3. title recall
        // 4. text recall
        List<RecallStrategyConfig> bothTitleAndText = List.of(titleRecallStrategy, textRecallStrategy);
        List<RecallStrategyConfig> titleRecall = List.of(titleRecallStrategy);
        List<RecallStrategyConfig> textRecall = List.of(textRecallStrategy);

        // Groups hits by which strategies recalled them, in the listed order: both title and text,
        // then title only, then text only.
        RecallTypeSorter combineSorter = new RecallTypeSorter(recallStrategies, List.of(
                bothTitleAndText,
                titleRecall,
                textRecall
        ));

        // Every group maps to the same inner sorter, so documents inside each group are ordered by
        // recall-strategy score.
        Map<List<RecallStrategyConfig>, SorterConfig> recallTypeSorterMap = new HashMap<>();
        SorterConfig innerSorter = recallStrategies.isEmpty() ? updateTimeSorter :
                new RecallStrategyScoreSorter(recallStrategies, postingRecallStrategy);
        recallTypeSorterMap.put(bothTitleAndText, innerSorter);
        recallTypeSorterMap.put(titleRecall, innerSorter);
        recallTypeSorterMap.put(textRecall, innerSorter);

        RecallTypeGroupSorter recallTypeGroupSorter = new RecallTypeGroupSorter(recallStrategies, combineSorter, recallTypeSorterMap);

        // The list order is the group sorter first and the update_time sorter second.
        sorters.add(recallTypeGroupSorter);
        sorters.add(updateTimeSorter);
    }

    /**
     * build recall strategies
     */
    private void buildRecallStrategies() {
        // Title and text substring strategies come first and posting recall, if enabled, is
        // appended last. A keyword that analyzes to no usable terms keeps only the substring
        // strategies.
        this.recallStrategies.clear();
        // The raw keyword feeds both the substring strategies and the query analysis below.
        String keyword = syntaxRequest.getKeyword();
        this.titleRecallStrategy = createSubstringStrategy(keyword, "title");
        this.textRecallStrategy = createSubstringStrategy(keyword, "text");
        this.recallStrategies.add(this.titleRecallStrategy);
        this.recallStrategies.add(this.textRecallStrategy);

        //query analyze
        List<String> queries = new ArrayList<>();
        queries.add(keyword);
        List<String> queryAnalyzers = new ArrayList<>();
        queryAnalyzers.add("ToLower");
        queryAnalyzers.add("ToSimplifiedChinese");
        queryAnalyzers.add("ToHalfWidth");
        // One query goes through lowercase, simplified-Chinese and half-width analyzers; the
        // result's first element holds one term list per query.
        Pair<List<List<AnalyzedTerm>>, ?> result = QueryParser.queriesAnalyze(queries, queryAnalyzers, "sdk", "com.coloros.note");
        if (result == null || result.first == null) {
            // android.net.ParseException is unchecked, so a failed analysis leaves build() by an
            // exception after the two substring strategies have been added.
            throw new ParseException("parse analyzed terms from remote response failed!");
        }

        List<List<AnalyzedTerm>> res = result.first;
        DmpLog.info(TAG, "query analyze result = " + GsonHelper.toJson(res));

        List<AnalyzedTerm> analyzedTerms = new ArrayList<>();
        // Flattens the per-query term lists and skips any that are null or empty.
        for (int i = 0; i < res.size(); i++) {
            List<AnalyzedTerm> terms = res.get(i);
            if (terms != null && !terms.isEmpty()) {
                analyzedTerms.addAll(terms);
            }
        }

        // Drops stopwords and removes duplicate words; for example, the terms "a" (stopword), "b",
        // "b" become the set {"b"}. A Set has no fixed iteration order.
        Set<String> terms = analyzedTerms.stream().filter(analyzedTerm -> !analyzedTerm.isStopword())
                .map(AnalyzedTerm::getWord).collect(Collectors.toSet());

        //build posting recall strategy
        SearchExpr.SearchExprBuilder builder = new SearchExpr.SearchExprBuilder();
        // For example, a keyword made only of stopwords ends here with only the substring
        // strategies.
        if (terms.isEmpty()) {
            DmpLog.report(TAG, "terms is empty, do not need posting recall");
            return;
        }

        // Posting recall is on unless the request's extras turn it off; a missing strategy or
        // missing extras count as on.
        if (isPostingRecall(syntaxRequest.getSearchStrategyObj())) {
            DefaultRecallStrategy.Params.Term term;
            for (String word : terms) {

                // Each word adds four OR terms, on title, title_pin_yin, text and text_pin_yin,
                // all with "TOTAL_HIT"; two words give eight terms.
                term = new DefaultRecallStrategy.Params.Term(word, "title",
                        "TOTAL_HIT");
                builder.addOrTerm(term);

                term = new DefaultRecallStrategy.Params.Term(word, "title_pin_yin",
                        "TOTAL_HIT");
                builder.addOrTerm(term);

                term = new DefaultRecallStrategy.Params.Term(word, "text",
                        "TOTAL_HIT");
                builder.addOrTerm(term);

                term = new DefaultRecallStrategy.Params.Term(word, "text_pin_yin",
                        "TOTAL_HIT");
                builder.addOrTerm(term);
            }
            SearchExpr searchExpr = builder.build();

            // Appended after the two substring strategies, so it is the third entry.
            this.postingRecallStrategy = new RecallStrategyConfig("DefaultRecallStrategy", searchExpr.toParams(), 1);
            this.recallStrategies.add(this.postingRecallStrategy);
        } else {
            DmpLog.debug(TAG, "in note , isPostingRecall = false , do not need posting recall");
        }
    }

    /**
     * Reads the hit-term percent from the request's search strategy extras and returns 0 when the
     * strategy or the extras are missing. A value of 0 or below comes back as is. A positive value
     * is returned only after executeExtra("HitTermPercent") has been called on the strategy's
     * execute-result extras.
     */
    private float getHitTermPercent() {
        com.search.queryparser.base.SyntaxRequest.SearchStrategy searchStrategyObj = this.syntaxRequest.getSearchStrategyObj();
        if (searchStrategyObj == null) {
            DmpLog.debug(TAG, "in getHitTermPercent , searchStrategyObj = null");
            return 0f;
        }

        com.search.queryparser.base.SyntaxRequest.Extras extra = searchStrategyObj.getExtra();
        if (extra == null) {
            DmpLog.debug(TAG, "in getHitTermPercent , extra = null");
            return 0f;
        }

        float hitTermPercent = extra.getHitTermPercent();
        if (hitTermPercent <= 0) {
            return hitTermPercent;
        }

        DmpLog.debug(TAG, "in getHitTermPercent , isHitTermFilter = true , need filter by hitTermPercent, hitTermPercent = " + hitTermPercent);
        searchStrategyObj.getExecuteResultExtra().executeExtra("HitTermPercent");
        return hitTermPercent;
    }


    /**
     * Reports whether posting recall should be built, defaulting to true when the strategy or its
     * extras are null. When extras exist it calls executeExtra("isPostingRecall") on the
     * execute-result extras before returning the configured flag.
     */
    private boolean isPostingRecall(com.search.queryparser.base.SyntaxRequest.SearchStrategy searchStrategy) {
        if (searchStrategy == null) {
            DmpLog.debug(TAG, "isPostingRecall searchStrategyObj = null");
            return true;
        }

        com.search.queryparser.base.SyntaxRequest.Extras extra = searchStrategy.getExtra();
        if (extra == null) {
            DmpLog.debug(TAG, "isPostingRecall extra = null");
            return true;
        }

        DmpLog.debug(TAG, "isPostingRecall get param");
        searchStrategy.getExecuteResultExtra().executeExtra("isPostingRecall");
        return extra.getIsPostingRecall();
    }

    @Override
    public void build() {
        // Recall must come first: the later steps check recallStrategies, and buildSorters reads
        // the title, text and posting strategy fields.
        this.buildRecallStrategies();
        this.buildFilters();
        this.buildSorters();
        this.buildHighlighters();
    }

    @Override
    public String getTaskID() {
        return this.taskId;
    }

    @Override
    public boolean isUseSnapShot() {
        return false;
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
    public List<String> getColumnNames() {
        return COLUMN_NAMES;
    }

    @Override
    public String getIndex() {
        // The index name is fixed and does not depend on the request.
        return "com.coloros.note#note";
    }

    @Override
    public List<RecallStrategyConfig> getRecallStrategies() {
        return recallStrategies;
    }
    @Override
    public List<FilterConfig> getStatisticians() {
        // This builder supplies no statisticians.
        return Collections.emptyList();
    }

    @Override
    public List<FieldParams> getFilters() {
        return filters;
    }

    @Override
    public List<SorterConfig> getSorters() {
        return sorters;
    }

    @Override
    public CombinerConfig getCombiner() {
        // Builds a new combiner config on every call.
        return new CombinerConfig("DefaultCombiner", "__unused__");
    }

    @Override
    public List<Highlighter> getHighlighters() {
        return highlighters;
    }
}

/*
 * Turns a search Bundle into the parts of a standard search request over the third-party file
 * index: recall strategies, one filter, sorters, columns, combiner and paging. The constructor
 * reads the task id, version, search type and the JSON "request" into a SyntaxRequest. build()
 * then fills the strategy, filter and sorter lists from its keyword, and the getters hand out
 * those lists. Strategies must be built before sorters, because the sorters reference the three
 * strategy configs held in fields. Before build() runs, getRecallStrategies, getFilters and
 * getSorters return empty lists.
 */
package com.oplus.oss.enginecore.searchengine.searchprocess;

import android.net.ParseException;
import android.os.Bundle;
import android.util.Pair;

import androidx.annotation.Keep;

import com.oplus.oss.common.GsonHelper;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.exception.IllegalRequestArgumentException;
import com.oplus.oss.enginecore.searchengine.SearchExpr;
import com.oplus.oss.enginecore.searchengine.filter.HitTermNumberFilter;
import com.oplus.oss.enginecore.searchengine.recallstrategy.DefaultRecallStrategy;
import com.oplus.oss.enginecore.searchengine.recallstrategy.SubstringMatchRecallStrategy;
import com.oplus.oss.enginecore.searchengine.syntax.SyntaxRequest;
import com.oplus.oss.server.search.data.CombinerConfig;
import com.oplus.oss.server.search.data.CommonBriefSorter;
import com.oplus.oss.server.search.data.FieldParams;
import com.oplus.oss.server.search.data.FilterConfig;
import com.oplus.oss.server.search.data.Highlighter;
import com.oplus.oss.server.search.data.RecallStrategyConfig;
import com.oplus.oss.server.search.data.RecallStrategyScoreSorter;
import com.oplus.oss.server.search.data.RecallTypeGroupSorter;
import com.oplus.oss.server.search.data.RecallTypeSorter;
import com.oplus.oss.server.search.data.RelativityGroupSorter;
import com.oplus.oss.server.search.data.RelativitySorter;
import com.oplus.oss.server.search.data.SorterConfig;
import com.search.queryparser.QueryParser;
import com.search.queryparser.queryanalyzer.AnalyzedTerm;

import com.search.queryparser.utils.TimeRange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

@Keep
public class ThirdAppFileRequestBuilder implements IRequestBuilder {
    /**
     * 占位字段
     */
    public static final String UNUSED = "__unused__";
    /**
     * 默认的文件名字段
     */
    public static final String NAME_THIRD_APP_FILE_FIELD_NAME = "name";
    private static final String DETECT_TIME_THIRD_APP_FILE_FIELD_NAME = "detect_time";
    private static final String FILE_TIME_THIRD_APP_FILE_FIELD_NAME = "file_time";
    private static final String NAME_PINYIN_THIRD_APP_FILE_FIELD_NAME = "name_pingyin";
    private static final String SIZE_THIRD_APP_FILE_FIELD_NAME = "size";
    private static final String SOURCE_TYPE_THIRD_APP_FILE_FIELD_NAME = "source_type";
    private static final String PACKAGE_THIRD_APP_FILE_FIELD_NAME = "package";
    /**
     * 默认的来源字段
     */
    public static final String SOURCE_NAME_THIRD_APP_FILE_FIELD_NAME = "source_name";
    /**
     * 默认的索引
     */
    public static final String THIRD_APP_FILE_INDEX_NAME = "third_app_file";
    /**
     * The key is the owning package name, '#', and the index name; getIndex returns it.
     */
    public static final String THIRD_APP_FILE_INDEX_NAME_KEY = "com.coloros.filemanager" + "#" + THIRD_APP_FILE_INDEX_NAME;

    /**
     * 默认的列名
     */
    public static final List<String> THIRD_APP_FILE_COLUMN_NAMES = new ArrayList<>() {
        {
            // Columns returned for each hit, in this order. The pinyin name field is searched and
            // scored but not listed here. This is one shared mutable list, so any change made
            // through getColumnNames affects every builder.
            add(NAME_THIRD_APP_FILE_FIELD_NAME);
            add(PACKAGE_THIRD_APP_FILE_FIELD_NAME);
            add(SOURCE_NAME_THIRD_APP_FILE_FIELD_NAME);
            add(FILE_TIME_THIRD_APP_FILE_FIELD_NAME);
            add(DETECT_TIME_THIRD_APP_FILE_FIELD_NAME);
            add(SOURCE_TYPE_THIRD_APP_FILE_FIELD_NAME);
            add(SIZE_THIRD_APP_FILE_FIELD_NAME);
        }
    };

    private static final String TAG = "ThirdAppFileRequestBuilder";
    private static final String TASK_ID_KEY = "taskID";
    private static final String VERSION_KEY = "version";
    private static final String TOTAL_HIT_MATCH_PATTERN = "TOTAL_HIT";
    private static final double HIT_TERM_FILTER_PERCENT = 0.5;
    /**
     * Normalizer names sent to the query analyzer in buildStrategies, passed in the order they are
     * added there.
     */
    private static final String TO_LOWER_NORMALIZER = "ToLower";
    private static final String TO_SIMPLIFIED_NORMALIZER = "ToSimplifiedChinese";
    private static final String TO_HALF_WIDTH_NORMALIZER = "ToHalfWidth";
    private static final String HIT_TERM_NUMBER_FILTER_KEY = "HitTermNumberFilter";
    /**
     * 默认的归简器
     */
    public static final String DEFAULT_COMBINER_COMBINER_NAME = "DefaultCombiner";
    /**
     * Parsed once in the constructor; the keyword, page number and page size all come from it.
     */
    private final SyntaxRequest mSyntaxRequest;
    private final Bundle mQueryArgs;
    private int mVersion;
    private String mTaskID;
    private String mSearchType;
    private String mRequest;
    /**
     * The three strategy configs are kept in fields as well as in mStrategies so that buildSorters
     * can group the same objects. They stay null until buildStrategies runs.
     */
    private RecallStrategyConfig mLikeNameStrategy;
    private RecallStrategyConfig mLikeSourceNameStrategy;
    private RecallStrategyConfig mPostingNameStrategy;
    /**
     * Each build() clears and refills these lists, so calling it twice does not duplicate entries;
     * the getters return the lists themselves.
     */
    private List<RecallStrategyConfig> mStrategies = new ArrayList<>();
    private List<FieldParams> mFilters = new ArrayList<>();
    private List<SorterConfig> mSorters = new ArrayList<>();

    public ThirdAppFileRequestBuilder(final Bundle queryArgs) {
        this.mQueryArgs = queryArgs;
        // A null Bundle is rejected at once with code 10, before any key is read.
        if (mQueryArgs == null) {
            DmpLog.error(TAG, "process param fail, request is null");
            throw new IllegalRequestArgumentException("process param fail, request is null", 10);
        }
        // Missing taskID and version keys read as 0, so the task id then becomes the string "0".
        mTaskID = String.valueOf(mQueryArgs.getLong(TASK_ID_KEY));
        mSearchType = mQueryArgs.getString("searchType");
        mVersion = mQueryArgs.getInt(VERSION_KEY);
        mRequest = mQueryArgs.getString("request");
        // The "request" string must be JSON for a SyntaxRequest, parsed with the dedicated
        // syntaxGson instance.
        mSyntaxRequest = GsonHelper.syntaxGson.fromJson(mRequest, SyntaxRequest.class);
    }

    private void buildFilter() {
        // Clearing first keeps the list at exactly one filter however often build() runs.
        mFilters.clear();
        FieldParams fieldParams = new FieldParams();
        fieldParams.setName(HIT_TERM_NUMBER_FILTER_KEY);
        // The filter is given a fixed field name, and its settings travel as JSON in the params
        // string: percent 0.5 with the only-default-recall flag set.
        fieldParams.setFieldName("__unused_field__");
        HitTermNumberFilter.Param highHitMustParam = new HitTermNumberFilter.Param();
        highHitMustParam.setFilterPercent(HIT_TERM_FILTER_PERCENT);
        highHitMustParam.setFilterOnlyDefaultRecall(true);
        fieldParams.setParams(GsonHelper.toJson(highHitMustParam));
        mFilters.add(fieldParams);
    }

    /**
     * Builds a substring-match strategy for the keyword over the given fields. Fields are joined
     * with AND, content is not searched, and the config gets 1 as its last argument. Each caller
     * here passes a single field, so AND joins just that one.
     */
    private RecallStrategyConfig buildLikeStrategy(final String keyword, final String... fields) {
        SubstringMatchRecallStrategy.ParamEntity paramEntity = new SubstringMatchRecallStrategy.ParamEntity();
        paramEntity.setFieldNames(fields);
        paramEntity.setFieldRelation(SubstringMatchRecallStrategy.ParamEntity.FieldRelation.AND);
        paramEntity.setKeyword(keyword);
        paramEntity.setSearchContent(false);
        paramEntity.setMatchPattern(SubstringMatchRecallStrategy.ParamEntity.MatchPattern.SUBSTRING);
        return new RecallStrategyConfig("SubstringMatchRecallStrategy", GsonHelper.toJson(paramEntity), 1);
    }

    private void buildSorters() {
        mSorters.clear();
        CommonBriefSorter detectTimeSorter = new CommonBriefSorter(DETECT_TIME_THIRD_APP_FILE_FIELD_NAME);
        // Recall groups run from widest to narrowest: all three strategies, name plus source name,
        // name plus posting, and name alone. They share config objects with mStrategies.
        List<RecallStrategyConfig> group1 = List.of(mLikeNameStrategy, mLikeSourceNameStrategy,
                mPostingNameStrategy);
        List<RecallStrategyConfig> group2 = List.of(mLikeNameStrategy, mLikeSourceNameStrategy);
        List<RecallStrategyConfig> group3 = List.of(mLikeNameStrategy, mPostingNameStrategy);
        List<RecallStrategyConfig> group4 = List.of(mLikeNameStrategy);

        // RecallTypeSorter gets the full strategy list and the four groups in the order above.
        RecallTypeSorter recallTypeSorter =
                new RecallTypeSorter(mStrategies, List.of(group1, group2, group3, group4));
        // HashMap keys are Lists, which compare by contents. The four groups differ, so there are
        // four entries, each mapped to the same detect_time sorter.
        Map<List<RecallStrategyConfig>, SorterConfig> groupSorters = new HashMap<>();
        groupSorters.put(group1, detectTimeSorter);
        groupSorters.put(group2, detectTimeSorter);
        groupSorters.put(group3, detectTimeSorter);
        groupSorters.put(group4, detectTimeSorter);
        RecallTypeGroupSorter recallTypeGroupSorter = new RecallTypeGroupSorter(mStrategies, recallTypeSorter,
                groupSorters);

        // Relativity is scored over the name and pinyin name fields with 0.5f and 1f as its
        // numeric settings. The group sorter maps key 1 to a score sorter for the posting
        // strategy.
        RelativitySorter relativitySorter = new RelativitySorter(List.of(NAME_THIRD_APP_FILE_FIELD_NAME,
                NAME_PINYIN_THIRD_APP_FILE_FIELD_NAME), 0.5f, 1f);
        RelativityGroupSorter relativityGroupSorter = new RelativityGroupSorter(relativitySorter, Map.of(1,
                new RecallStrategyScoreSorter(mStrategies, mPostingNameStrategy)));
        // Sorters are added in this order: recall-type groups, then relativity groups, then
        // detect_time alone last.
        mSorters.add(recallTypeGroupSorter);
        mSorters.add(relativityGroupSorter);
        mSorters.add(detectTimeSorter);
    }

    private void buildStrategies() {
        mStrategies.clear();
        // The raw keyword feeds the two substring strategies directly; only the posting strategy
        // uses analyzed tokens.
        String keyword = mSyntaxRequest.getKeyword();
        mLikeNameStrategy = buildLikeStrategy(keyword, NAME_THIRD_APP_FILE_FIELD_NAME);
        mLikeSourceNameStrategy = buildLikeStrategy(keyword, SOURCE_NAME_THIRD_APP_FILE_FIELD_NAME);
        mStrategies.add(mLikeNameStrategy);
        mStrategies.add(mLikeSourceNameStrategy);
        List<String> toLower = new ArrayList<>();
        toLower.add(keyword);
        List<String> needLowerCasePipeline = new ArrayList<>();
        needLowerCasePipeline.add(TO_LOWER_NORMALIZER);
        needLowerCasePipeline.add(TO_SIMPLIFIED_NORMALIZER);
        needLowerCasePipeline.add(TO_HALF_WIDTH_NORMALIZER);
        // The analyzer receives a one-element query list and the three normalizer names, with
        // "sdk" and the owning package as its last two arguments.
        Pair<List<List<AnalyzedTerm>>, List<List<TimeRange>>> analyzedPair =
                QueryParser.queriesAnalyze(toLower, needLowerCasePipeline, "sdk",
                        "com.coloros.filemanager");
        List<List<AnalyzedTerm>> tokenGroups = null;
        // A null pair or a null token list throws android.net.ParseException, which is unchecked.
        // mStrategies then holds only the two substring strategies.
        if (analyzedPair != null && analyzedPair.first != null) {
            tokenGroups = analyzedPair.first;
        } else {
            throw new ParseException("parse analyzed terms from remote response failed!");
        }
        List<AnalyzedTerm> tokens = new ArrayList<>();
        // Token groups are flattened into one list, and null or empty groups are skipped.
        for (int i = 0; i < tokenGroups.size(); i++) {
            List<AnalyzedTerm> group = tokenGroups.get(i);
            if (group == null || group.isEmpty()) {
                continue;
            }
            tokens.addAll(group);
        }
        // Words are deduplicated, so a repeated word adds its terms only once. Example: groups
        // [abc, def] and [abc] give the set {abc, def} and four OR terms, two per word. The set's
        // order isn't fixed, so the order of terms in the expression can vary.
        Set<String> tokenSet =
                tokens.stream().map(AnalyzedTerm::getWord).collect(Collectors.toSet());
        SearchExpr.SearchExprBuilder exprBuilder = new SearchExpr.SearchExprBuilder();
        tokenSet.forEach(term -> {
            // Each word becomes a TOTAL_HIT term on the name field and another on the pinyin name
            // field, all joined by OR.
            exprBuilder.addOrTerm(new DefaultRecallStrategy.Params.Term(term,
                    NAME_THIRD_APP_FILE_FIELD_NAME, TOTAL_HIT_MATCH_PATTERN))
                    .addOrTerm(new DefaultRecallStrategy.Params.Term(term,
                            NAME_PINYIN_THIRD_APP_FILE_FIELD_NAME, TOTAL_HIT_MATCH_PATTERN));
        });
        SearchExpr searchExpr = exprBuilder.build();

        // After a normal build, mStrategies holds exactly three entries in this order: name
        // substring, source-name substring, posting.
        mPostingNameStrategy = new RecallStrategyConfig("DefaultRecallStrategy",
                searchExpr.toParams(), 1);
        mStrategies.add(mPostingNameStrategy);
    }

    @Override
    public void build() {
        // Order matters: buildSorters puts the strategy fields into List.of, which rejects null,
        // so it would throw if strategies were not built first.
        buildStrategies();
        buildFilter();
        buildSorters();
    }

    @Override
    public List<String> getColumnNames() {
        return THIRD_APP_FILE_COLUMN_NAMES;
    }

    @Override
    public CombinerConfig getCombiner() {
        // Returns a new CombinerConfig on each call, naming the default combiner with the UNUSED
        // parameter.
        return new CombinerConfig(DEFAULT_COMBINER_COMBINER_NAME, UNUSED);
    }

    @Override
    public List<FieldParams> getFilters() {
        return mFilters;
    }

    @Override
    public List<Highlighter> getHighlighters() {
        return Collections.emptyList();
    }

    @Override
    public String getIndex() {
        return THIRD_APP_FILE_INDEX_NAME_KEY;
    }

    @Override
    public String getOriginQuery() {
        // Returns the keyword as sent, before any normalization.
        return mSyntaxRequest.getKeyword();
    }

    @Override
    public int getPageNum() {
        // Paging values come straight from the parsed request, with no range check here.
        return mSyntaxRequest.getPageNum();
    }

    @Override
    public int getPageSize() {
        return mSyntaxRequest.getPageSize();
    }

    @Override
    public List<RecallStrategyConfig> getRecallStrategies() {
        return mStrategies;
    }

    @Override
    public List<SorterConfig> getSorters() {
        return mSorters;
    }

    @Override
    public List<FilterConfig> getStatisticians() {
        return Collections.emptyList();
    }

    @Override
    public String getTaskID() {
        return mTaskID;
    }

    @Override
    public boolean isUseSnapShot() {
        // Snapshot use is always off for this request.
        return false;
    }
}

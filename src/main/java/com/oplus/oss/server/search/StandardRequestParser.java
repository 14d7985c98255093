/*
 * Turns a Bundle that carries a JSON search request into a SearchContext for the search engine.
 * parse reads the JSON string. processRequest deserializes it with Gson into a
 * StandardSearchRequest, reads one optional boolean flag with org.json, registers a new context in
 * SearchContextHolder and builds a SyntaxRequest. The build step maps each recall-strategy config
 * to an engine strategy whose type is its position. It may append a collection custom-rule
 * strategy, after rewriting the main sorter field, and a condition strategy, then copies group-by,
 * sorters, filters, statistics and highlighters. The context is returned only when the
 * SyntaxRequest accepts it; otherwise an IllegalRequestArgumentException is thrown.
 */
package com.oplus.oss.server.search;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.oplus.oss.common.GsonHelper;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.InstanceCache;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.config.OSSConfig;
import com.oplus.oss.enginecore.exception.IllegalRequestArgumentException;
import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.SearchContextHolder;
import com.oplus.oss.enginecore.searchengine.explainvalue.PageCache;
import com.oplus.oss.enginecore.searchengine.recallstrategy.BaseRecallStrategy;
import com.oplus.oss.enginecore.searchengine.recallstrategy.CollectionCustomRuleRecallStrategy;
import com.oplus.oss.enginecore.searchengine.recallstrategy.ConditionRecallStrategy;
import com.oplus.oss.enginecore.searchengine.recallstrategy.DefaultRecallStrategy;
import com.oplus.oss.enginecore.searchengine.recallstrategy.SubstringMatchRecallStrategy;
import com.oplus.oss.enginecore.searchengine.recallstrategy.VectorRecallStrategy;
import com.oplus.oss.enginecore.searchengine.searchplugin.VectorRecallStrategyFactory;
import com.oplus.oss.enginecore.searchengine.sorter.CommonBriefSorter;
import com.oplus.oss.enginecore.searchengine.syntax.SyntaxRequest;
import com.oplus.oss.server.search.data.FieldParams;
import com.oplus.oss.server.search.data.FilterConfig;
import com.oplus.oss.server.search.data.Highlighter;
import com.oplus.oss.server.search.data.RecallStrategyConfig;
import com.oplus.oss.server.search.data.SorterConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;

@Keep
public class StandardRequestParser implements RequestParser {
    /**
     * Bundle key under which parse expects the JSON request string.
     */
    public static final String SEARCH_REQUEST_KEY = "request";
    public static final String SUBSTRING_MATCH_RECALL_STRATEGY = "SubstringMatchRecallStrategy";
    public static final String VECTOR_RECALL_STRATEGY = "VectorRecallStrategy";
    public static final String DEFAULT_RECALL_STRATEGY_NAME = "DefaultRecallStrategy";
    /**
     * Handled the same way as DEFAULT_RECALL_STRATEGY_NAME in the build switch; only the name
     * stored on the strategy differs.
     */
    public static final String FULL_RECALL_STRATEGY_NAME = "FullRecallStrategy";
    private static final String COLLECTION_CUSTOM_RULE_RECALL_STRATEGY_NAME = "CollectionCustomRuleRecallStrategy";
    private static final String TAG = "StandardRequestParser";
    /**
     * Optional top-level boolean in the raw request JSON; when it is absent or unreadable the rule
     * stays enabled.
     */
    private static final String JSON_KEY_ENABLE_TRAVEL_COLLECTION_RULE = "enableTravelCollectionRule";
    private static final String JSON_KEY_MAIN_SORTER = "mainSorter";
    private static final String JSON_KEY_FIELD = "field";
    /**
     * Copied into both the source name and the calling app of every context this parser returns.
     */
    private String mCallingApp;

    public StandardRequestParser(String callingApp) {
        mCallingApp = callingApp;
    }

    /**
     * Appends a collection custom-rule strategy for one specific index, but only when at least one
     * vector strategy is already in the list, and tags the request's main sorter with that
     * strategy's bit.
     */
    private void addCollectionCustomRuleRecallStrategyIfVector(String indexName, SyntaxRequest syntaxRequest, StandardSearchRequest standardSearchRequest) {
        if (indexName.equals("com.oplus.aimemory#donate_AIMemory")) {
            List<BaseRecallStrategy> recallStrategies = syntaxRequest.getRecallStrategies();
            // A null or empty strategy list leaves the request unchanged, because without
            // strategies there can be no vector one.
            if (recallStrategies != null && !recallStrategies.isEmpty()) {
                boolean hasVector = false;
                // The scan stops at the first VectorRecallStrategy; one is enough to trigger the
                // addition.
                Iterator<BaseRecallStrategy> it = recallStrategies.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    BaseRecallStrategy recallStrategy = it.next();
                    if (recallStrategy instanceof VectorRecallStrategy) {
                        hasVector = true;
                        break;
                    }
                }
                if (hasVector) {
                    BaseRecallStrategy baseRecallStrategy = new CollectionCustomRuleRecallStrategy();
                    baseRecallStrategy.name = COLLECTION_CUSTOM_RULE_RECALL_STRATEGY_NAME;
                    // The type is the list size before adding, so with two existing strategies the
                    // new one gets type 2.
                    baseRecallStrategy.type = (short) recallStrategies.size();
                    recallStrategies.add(baseRecallStrategy);
                    // bit matching the type of the strategy just added
                    int sequenceId = 1 << (recallStrategies.size() - 1);
                    // The sorter rewrite runs on the standard request before transToParams copies
                    // the sorters, so the converted sort configs carry the inserted id. With type
                    // 2 the list now has 3 entries and the id is 1 << 2 = 4.
                    modifySorterFieldForCollectionCustomRule(standardSearchRequest, sequenceId);
                    DmpLog.debug(TAG, "addCollectionCustomRuleRecallStrategyIfVector. index: " + recallStrategies.size());
                }
            }
        }
    }

    /**
     * Adds a ConditionRecallStrategy for a fixed set of indexes, only when the configured region
     * equals "export".
     */
    private void addConditionRecallStrategyToExport(String indexName, SyntaxRequest syntaxRequest) {
        if (OSSConfig.getInstance().getRegion().equals("export")) {
            String noteResource = ConfigManager.getNoteResource();
            String noteTodoResource = ConfigManager.getNoteTodoResource();
            String conditionRecallStrategy = "ConditionRecallStrategy";
            if (indexName.equals("file") || indexName.equals(noteResource) || indexName.equals("calendar") || indexName.equals(noteTodoResource)) {
                BaseRecallStrategy baseRecallStrategy = new ConditionRecallStrategy(indexName, null, null);
                baseRecallStrategy.name = conditionRecallStrategy;
                // The type is the current list size, which places it after every strategy already
                // added, including a collection custom-rule one.
                baseRecallStrategy.type = (short) syntaxRequest.getRecallStrategies().size();
                syntaxRequest.addRecallStrategy(baseRecallStrategy);
            }
        }
    }

    /**
     * Builds the engine request step by step: copies the basic fields, maps the recall strategies,
     * adds the optional extra strategies, then converts the sort, filter, statistic and highlight
     * settings.
     */
    private SyntaxRequest buildSyntaxRequestFromStandardRequest(SearchContext context, StandardSearchRequest standardSearchRequest, boolean enableTravelCollectionRuleInThisRequest) {
        SyntaxRequest syntaxRequest = new SyntaxRequest();
        // Attached first, so the context already holds this request when it is later passed to the
        // vector strategy factory.
        context.setSyntaxRequest(syntaxRequest);
        String index = standardSearchRequest.getIndex();
        syntaxRequest.setIndex(index);
        syntaxRequest.setUseSnapshot(standardSearchRequest.isUseSnapShot());
        syntaxRequest.setTaskID(standardSearchRequest.getTaskID());
        syntaxRequest.setPageNum(standardSearchRequest.getPageNum());
        syntaxRequest.setPageSize(standardSearchRequest.getPageSize());
        syntaxRequest.setKeyword(standardSearchRequest.getOriginQuery());
        syntaxRequest.setSearchStrategy(new JSONObject());
        // Starts with an empty, mutable sort list; transToParams inserts into it and appends to
        // it.
        syntaxRequest.setSortBy(new ArrayList<>());
        // Each strategy's type is its position in the config list. An unsupported entry still uses
        // up a position without adding anything, so configs [Unknown, Default] give the default
        // strategy type 1 in a one-element list.
        for (int strategyIndex = 0; strategyIndex < standardSearchRequest.getRecallStrategies().size(); strategyIndex++) {
            RecallStrategyConfig recallStrategyConfig = standardSearchRequest.getRecallStrategies().get(strategyIndex);
            String name = recallStrategyConfig.getName();
            switch (name) {
                // Falls through, so a full recall config builds the same DefaultRecallStrategy as
                // the default one.
                case FULL_RECALL_STRATEGY_NAME:
                case DEFAULT_RECALL_STRATEGY_NAME: {
                    BaseRecallStrategy defaultRecallStrategy = new DefaultRecallStrategy(recallStrategyConfig.getParams());
                    defaultRecallStrategy.name = recallStrategyConfig.getName();
                    defaultRecallStrategy.type = (short) strategyIndex;
                    syntaxRequest.addRecallStrategy(defaultRecallStrategy);
                    syntaxRequest.existHasInvertedRecallScorer();
                    break;
                }
                case SUBSTRING_MATCH_RECALL_STRATEGY: {
                    BaseRecallStrategy baseRecallStrategy = new SubstringMatchRecallStrategy(recallStrategyConfig.getParams());
                    baseRecallStrategy.name = recallStrategyConfig.getName();
                    baseRecallStrategy.type = (short) strategyIndex;
                    syntaxRequest.addRecallStrategy(baseRecallStrategy);
                    break;
                }
                case VECTOR_RECALL_STRATEGY: {
                    DmpLog.debug(TAG, "vector " + recallStrategyConfig.getParams());
                    // The factory is given the context and the raw params. A null result is only
                    // reported, and no strategy is added for that config.
                    VectorRecallStrategy vectorRecallStrategy = (VectorRecallStrategy) new VectorRecallStrategyFactory().createStrategy(context, recallStrategyConfig.getParams());
                    if (null != vectorRecallStrategy) {
                        vectorRecallStrategy.name = recallStrategyConfig.getName();
                        vectorRecallStrategy.type = (short) strategyIndex;
                        syntaxRequest.addRecallStrategy(vectorRecallStrategy);
                        // The vector flag is set only when a vector strategy was actually created.
                        syntaxRequest.setVectorRecall(true);
                        break;
                    } else {
                        DmpLog.report(TAG, "create vector strategy error");
                        break;
                    }
                }
                default:
                    DmpLog.info(TAG, "do not have supported recall strategies");
                    break;
            }
        }
        if (enableTravelCollectionRuleInThisRequest) {
            addCollectionCustomRuleRecallStrategyIfVector(index, syntaxRequest, standardSearchRequest);
        }
        // Runs after the optional collection rule so that its type also counts that strategy.
        addConditionRecallStrategyToExport(index, syntaxRequest);
        // Runs last, so any sorter field rewritten by the collection rule is the one that gets
        // converted.
        transToParams(standardSearchRequest, syntaxRequest);
        return syntaxRequest;
    }

    /**
     * Builds a descending CommonBriefSorter on the group-by field; transToParams puts it ahead of
     * all other sort configs.
     */
    private SyntaxRequest.SortConfig getGroupBySorter(String groupByField) {
        SyntaxRequest.SortConfig sortConfig = new SyntaxRequest.SortConfig();
        sortConfig.setSorter(CommonBriefSorter.class.getSimpleName());
        sortConfig.setType("desc");
        sortConfig.setFieldName(groupByField);
        return sortConfig;
    }

    /**
     * Walks every sorter whose field is a JSON object holding a mainSorter object with a non-empty
     * "field" string, and inserts sequenceId into that comma-separated list.
     */
    private void modifySorterFieldForCollectionCustomRule(StandardSearchRequest standardSearchRequest, int sequenceId) {
        List<SorterConfig> sorters = standardSearchRequest.getSorters();
        DmpLog.debug(TAG, "modifySorterFieldForCollectionCustomRule mainSorter.sorters before: " + GsonHelper.toJson(sorters));
        if (sorters != null && !sorters.isEmpty()) {
            for (SorterConfig sortConfig : sorters) {
                String field = sortConfig.getField();
                if (field != null && !field.isEmpty()) {
                    try {
                        // A field that is not valid JSON throws here; the catch reports it and the
                        // loop goes on to the next sorter.
                        JSONObject fieldJson = new JSONObject(field);
                        if (!fieldJson.has(JSON_KEY_MAIN_SORTER)) {
                            DmpLog.debug(TAG, "modifySorterFieldForCollectionCustomRule. !fieldJson.has(JSON_KEY_MAIN_SORTER");
                        } else {
                            JSONObject jsonObject = fieldJson.getJSONObject(JSON_KEY_MAIN_SORTER);
                            String mainSorterField = jsonObject.optString("field");
                            if (mainSorterField.isEmpty()) {
                                DmpLog.debug(TAG, "modifySorterFieldForCollectionCustomRule. mainSorterField.isEmpty()");
                            } else {
                                // insert the sequence id as the second comma-separated entry
                                String[] fieldArray = mainSorterField.split(",");
                                StringBuilder builder = new StringBuilder();
                                // With id 4, "score,time" becomes "score,4,time" and "a,b,c"
                                // becomes "a,4,b,c". A single entry such as "score" stays
                                // unchanged because index 1 is never reached.
                                for (int index = 0; index < fieldArray.length; index++) {
                                    if (index == 1) {
                                        builder.append(sequenceId);
                                        builder.append(",");
                                    }
                                    builder.append(fieldArray[index]);
                                    if (index != fieldArray.length - 1) {
                                        builder.append(",");
                                    }
                                }
                                jsonObject.put("field", builder.toString());
                                fieldJson.put(JSON_KEY_MAIN_SORTER, jsonObject);
                                // The serialized JSON replaces the field on the same SorterConfig
                                // object that the request holds, which is why the later log reads
                                // the change back from the request.
                                sortConfig.setField(fieldJson.toString());
                                DmpLog.debug(TAG, "modifySorterFieldForCollectionCustomRule mainSorter.sorters after: " + GsonHelper.toJson(standardSearchRequest.getSorters()));
                            }
                        }
                    } catch (Exception e) {
                        DmpLog.report(TAG, "modifySorterFieldForCollectionCustomRule parse sorter field json failed, field: " + field);
                    }
                } else {
                    DmpLog.debug(TAG, "modifySorterFieldForCollectionCustomRule. field is null or empty");
                }
            }
        }
    }

    /**
     * Parses the JSON, sets up and registers the context, builds and validates the SyntaxRequest,
     * then attaches the page cache and search plugin.
     */
    private SearchContext processRequest(String standardRequestJson) {
        boolean enableTravelCollectionRuleInThisRequest;
        StandardSearchRequest standardSearchRequest = GsonHelper.fromJson(standardRequestJson, StandardSearchRequest.class);
        // Gson gives null when it cannot produce a request, which is rejected with code 2.
        if (standardSearchRequest == null) {
            throw new IllegalRequestArgumentException("cant parse request json to standard request, request = " + DmpLog.sanitize(standardRequestJson), 2);
        }
        // Defaults to enabled; only a present key whose value reads as a boolean can turn it off.
        enableTravelCollectionRuleInThisRequest = true;
        try {
            JSONObject requestJsonObject = new JSONObject(standardRequestJson);
            if (requestJsonObject.has(JSON_KEY_ENABLE_TRAVEL_COLLECTION_RULE)) {
                // getBoolean throws on a value it cannot read as a boolean. The catch below then
                // leaves the flag at true, because the assignment is never reached.
                boolean enableTravelCollectionRuleInThisRequest2 = requestJsonObject.getBoolean(JSON_KEY_ENABLE_TRAVEL_COLLECTION_RULE);
                enableTravelCollectionRuleInThisRequest = enableTravelCollectionRuleInThisRequest2;
            }
        } catch (Exception e) {
            DmpLog.debug(TAG, "processRequest. parse enableTravelCollectionRule key error.");
        }
        DmpLog.debug(TAG, "processRequest:" + DmpLog.sanitize(standardRequestJson));
        SearchContext context = new SearchContext();
        // Registered before the build so that code running during the build and parse can reach
        // the context through the holder.
        SearchContextHolder.setContext(context);
        context.setStandardRequest(standardSearchRequest);
        SyntaxRequest syntaxRequest = buildSyntaxRequestFromStandardRequest(context, standardSearchRequest, enableTravelCollectionRuleInThisRequest);
        context.setSearchType("keyword");
        context.setParamsDigest(standardSearchRequest.getSign());
        // A failed parse rejects the request with code 8. The page cache and plugin are set only
        // after a successful parse.
        if (syntaxRequest.parse(context)) {
            try {
                // Failure to get the cached PageCache instance is tolerated; the search goes ahead
                // without it.
                context.setPageCache(InstanceCache.getInstance(PageCache.class));
            } catch (IllegalAccessException | InstantiationException e2) {
                // the page cache is left unset
            }
            context.setSearchPlugin(SearchPluginFactory.createPlugin(context, standardSearchRequest));
            return context;
        }
        throw new IllegalRequestArgumentException("syntax request parse illegal", 8);
    }

    /**
     * Maps a request filter to an engine filter: the filter name becomes the method, and its
     * params become the value.
     */
    public static SyntaxRequest.FilterConfig transToFilterConfig(FieldParams filter) {
        SyntaxRequest.FilterConfig filterConfig = new SyntaxRequest.FilterConfig();
        filterConfig.setFieldName(filter.getFieldName());
        filterConfig.setMethod(filter.getName());
        filterConfig.setValue(filter.getParams());
        return filterConfig;
    }

    /**
     * Maps a highlighter: its name selects the highlighter, its field is the target field, and its
     * params become extras.
     */
    private static SyntaxRequest.HighlightConfig transToHighlightConfig(Highlighter highlighter) {
        SyntaxRequest.HighlightConfig highlightConfig = new SyntaxRequest.HighlightConfig();
        highlightConfig.setHighlighter(highlighter.getName());
        highlightConfig.setFieldName(highlighter.getField());
        highlightConfig.setExtras(highlighter.getParams());
        return highlightConfig;
    }

    /**
     * Copies group-by, sorters, filters, statistics and highlighters into the SyntaxRequest; each
     * null or empty list is skipped.
     */
    private void transToParams(StandardSearchRequest standardSearchRequest, SyntaxRequest syntaxRequest) {
        String groupByField = standardSearchRequest.getGroupBy();
        if (groupByField != null) {
            SyntaxRequest.SortConfig sortConfig = getGroupBySorter(groupByField);
            List<SyntaxRequest.SortConfig> sortConfigs = syntaxRequest.getSortBy();
            // Inserted at position 0 so that grouping sorts before every request sorter, which are
            // appended after it in their original order.
            sortConfigs.add(0, sortConfig);
            syntaxRequest.setGroupBy(groupByField);
        }
        List<SorterConfig> sorters = standardSearchRequest.getSorters();
        if (sorters != null && !sorters.isEmpty()) {
            syntaxRequest.getSortBy().addAll(sorters.stream().map(item -> {
                return transToSortConfig(item);
            }).collect(Collectors.toList()));
        }
        List<FieldParams> filters = standardSearchRequest.getFilters();
        if (filters != null && !filters.isEmpty()) {
            // Filters, statistics and highlights are set as new lists rather than appended, unlike
            // the sort list.
            syntaxRequest.setFilterConfig(filters.stream().map(item2 -> {
                return transToFilterConfig(item2);
            }).collect(Collectors.toList()));
        }
        List<FilterConfig> statisticians = standardSearchRequest.getStatisticians();
        if (statisticians != null && !statisticians.isEmpty()) {
            syntaxRequest.setStatistics(statisticians.stream().map(item3 -> {
                return transToStaticsConfig(item3);
            }).collect(Collectors.toList()));
        }
        List<Highlighter> highlighters = standardSearchRequest.getHighlighters();
        if (highlighters != null && !highlighters.isEmpty()) {
            syntaxRequest.setHighlight((List) highlighters.stream().map(item4 -> {
                return transToHighlightConfig(item4);
            }).collect(Collectors.toList()));
        }
    }

    /**
     * Maps a request sorter: the field becomes the field name, the order becomes the sort type,
     * and the name selects the sorter.
     */
    public static SyntaxRequest.SortConfig transToSortConfig(SorterConfig sorter) {
        SyntaxRequest.SortConfig sortConfig = new SyntaxRequest.SortConfig();
        sortConfig.setFieldName(sorter.getField());
        sortConfig.setType(sorter.getOrder());
        sortConfig.setSorter(sorter.getName());
        return sortConfig;
    }

    /**
     * Maps a statistician: its param is used as the field name, and its use-before-filter flag
     * becomes the enabled flag.
     */
    private static SyntaxRequest.StatisticConfig transToStaticsConfig(FilterConfig statistician) {
        SyntaxRequest.StatisticConfig statisticConfig = new SyntaxRequest.StatisticConfig();
        statisticConfig.setStatistic(statistician.getName());
        statisticConfig.setFieldName(statistician.getParam());
        statisticConfig.setEnabled(statistician.isUseBeforeFilter());
        return statisticConfig;
    }

    @Override
    public SearchContext parse(Bundle bundle) {
        String standardRequestJson = bundle.getString(SEARCH_REQUEST_KEY);
        // A missing key and an empty string are both rejected with code 2 before any parsing.
        if (TextUtils.isEmpty(standardRequestJson)) {
            throw new IllegalRequestArgumentException("for the request which key = [request] in queryArgs is an empty string", 2);
        }
        SearchContext searchContext = processRequest(standardRequestJson);
        // Set after processing, so the context registered in the holder gets these values only
        // once building has succeeded.
        searchContext.setSourceName(mCallingApp);
        searchContext.setCallingApp(mCallingApp);
        return searchContext;
    }
}

/*
 * Picks the search plugin for a request from its SearchContext. createPlugin first branches on the
 * search type: "ai" requests get a structured bill plugin for the bills index or an AISearchPlugin
 * otherwise, and "mix" requests get a MixSearchPlugin. Any other request is matched by its numeric
 * index ID against resource IDs read from OSSConfig, and each match builds a DefaultSearchPlugin
 * with its own combiner, checker and built-in sorters. An unmatched ID throws. Some helpers add
 * sorters to the context's SyntaxRequest as a side effect before building, so calling them twice
 * adds the sorters twice.
 */
package com.oplus.oss.enginecore.searchengine.searchplugin;

import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.config.OSSConfig;
import com.oplus.oss.enginecore.exception.IllegalRequestArgumentException;
import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.checker.AlwaysAvailableChecker;
import com.oplus.oss.enginecore.searchengine.checker.LocalLanguageChecker;
import com.oplus.oss.enginecore.searchengine.checker.SearchChecker;
import com.oplus.oss.enginecore.searchengine.combine.DefaultCombiner;
import com.oplus.oss.enginecore.searchengine.combine.SettingsCombiner;
import com.oplus.oss.enginecore.searchengine.combine.WeightedCombiner;
import com.oplus.oss.enginecore.searchengine.recallstrategy.BaseRecallStrategy;
import com.oplus.oss.enginecore.searchengine.sorter.PrioritySorter;
import com.oplus.oss.enginecore.searchengine.sorter.TimeRangeSorter;
import com.oplus.oss.enginecore.searchengine.syntax.SyntaxRequest;
import com.oplus.oss.server.search.StructuredRequestParser;
import com.search.queryparser.utils.TimeRangeList;

import java.util.List;

public class SearchPluginFactory {

    /**
     * Only the exact index "settings" gets a LocalLanguageChecker, and every other index gets an
     * AlwaysAvailableChecker. A null index throws NullPointerException, because equals is called
     * on it.
     */
    public static SearchChecker createChecker(String index) {
        SearchChecker checker;
        if (index.equals("settings")) {
            checker = new LocalLanguageChecker();
        } else {
            checker = new AlwaysAvailableChecker();
        }
        return checker;
    }

    public static SearchPlugin createPlugin(SearchContext context) {

        SyntaxRequest syntaxRequest = context.getSyntaxRequest();

        List<BaseRecallStrategy> strategies = syntaxRequest.getRecallStrategies();
        // The search type is dereferenced here, so a null type throws. The AI and mix branches
        // return before any config lookup, so their index IDs are never checked against the
        // resource table below.
        if (context.getSearchType().equals("ai")) {
            // AI搜索逻辑
            String index = syntaxRequest.getIndex();
            // With the constant on the left, a null index skips the bill branch instead of
            // throwing.
            if ("com.oplus.aimemory#billsDonate_Bills".equals(index)) {
                // 账单搜索逻辑
                String keyword = syntaxRequest.getKeyword();
                return StructuredRequestParser.buildStructuredPlugin(context,
                        BillQueryConditionExtractor.extractBillConditions(keyword, index, context));
            } else {
                // 账单之外其他AI搜索逻辑
                return new AISearchPlugin(context, strategies, createChecker(index));
            }

        } else if (context.getSearchType().equals("mix")) {
            // 混合搜索逻辑
            return new MixSearchPlugin(context, strategies, createChecker(syntaxRequest.getIndex()));
        }

        // The returned instance is discarded, and only the static getOssConfig() result is used
        // below.
        ConfigManager.getInstance();
        OSSConfig ossConfig = ConfigManager.getOssConfig();

        // The checks run top to bottom and the first resource ID equal to rid wins. If two
        // resource names mapped to the same ID, the earlier branch would decide. The gallery
        // plugin is built without an explicit combiner.
        int rid = syntaxRequest.getIndexID();
        //图库搜索逻辑
        if (ossConfig.getResourceId("gallery") == rid) {
            return DefaultSearchPlugin.builder()
                    .setStrategies(strategies).build();
        }
        //文件搜索逻辑
        if (ossConfig.getResourceId("file") == rid) {
            return createFilePlugin(context, strategies);
        }
        //录音搜索逻辑
        if (ossConfig.getResourceId("recorder") == rid) {
            return createRecorderPlugin(syntaxRequest, strategies);
        }
        //设置搜索逻辑
        if (ossConfig.getResourceId("settings") == rid) {
            return createSettingsPlugin(context, strategies);
        }
        //便签搜索逻辑
        if (ossConfig.getResourceId("com.coloros.note#note") == rid ||
                ossConfig.getResourceId("com.oneplus.note#note") == rid) {
            return createNotePlugin(context, strategies);
        }
        //日历搜索逻辑
        if (ossConfig.getResourceId("calendar") == rid) {
            return createDefaultPlugin(context, strategies);
        }
        //AI记忆内容搜索逻辑
        if (ossConfig.getResourceId("com.oplus.aimemory#donate_AIMemory") == rid) {
            return createAiMemoryPlugin(context, strategies);
        }

        // 本地应用的搜索请求
        if (ossConfig.getResourceId("localApp") == rid) {
            return createLocalAppPlugin(context, strategies);
        }
        // Reached when rid matches none of the configured resources, and 5 is passed as the error
        // code.
        throw new IllegalRequestArgumentException("index id:" + syntaxRequest.getIndexID() + " not support", 5);
    }

    /**
     * Used for calendar. The context argument is not read, so the result depends only on the
     * strategies.
     */
    public static DefaultSearchPlugin createDefaultPlugin(SearchContext context, List<BaseRecallStrategy> strategies) {
        return DefaultSearchPlugin
                .builder()
                .setStrategies(strategies)
                .setCombiner(new DefaultCombiner())
                .build();
    }

    /**
     * Adds a PrioritySorter to the request's built-in sorters. For an "ai" search that also has a
     * time range, it then adds a TimeRangeSorter on "briefTime", and both sorters are added with
     * the argument 0.
     */
    public static DefaultSearchPlugin createFilePlugin(SearchContext context, List<BaseRecallStrategy> strategies) {

        SyntaxRequest syntaxRequest = context.getSyntaxRequest();
        syntaxRequest.addBuiltInSorter(new PrioritySorter(), 0);

        String index = syntaxRequest.getIndex();
        if (context.getSearchType().equals("ai")) {
            TimeRangeList timeRange = context.getTimeRange();
            // Without a time range, no time sorter is added and only the priority sorter applies.
            if (timeRange != null) {
                syntaxRequest.addBuiltInSorter(new TimeRangeSorter(index, "briefTime", timeRange), 0);
            }
        }

        return DefaultSearchPlugin
                .builder()
                .setCombiner(new WeightedCombiner())
                .setStrategies(strategies)
                .build();
    }

    /**
     * Built the same way as createDefaultPlugin. The context is unused.
     */
    public static DefaultSearchPlugin createLocalAppPlugin(SearchContext context, List<BaseRecallStrategy> strategies) {
        return DefaultSearchPlugin
                .builder()
                .setStrategies(strategies)
                .setCombiner(new DefaultCombiner())
                .build();
    }

    /**
     * Built the same way as createDefaultPlugin, with the context unused.
     */
    public static DefaultSearchPlugin createAiMemoryPlugin(SearchContext context, List<BaseRecallStrategy> strategies) {
        return DefaultSearchPlugin
                .builder()
                .setStrategies(strategies)
                .setCombiner(new DefaultCombiner())
                .build();
    }


    /**
     * Follows the same time-range rule as createFilePlugin but sorts on "update_time" and adds no
     * PrioritySorter. It also uses DefaultCombiner instead of WeightedCombiner.
     */
    public static DefaultSearchPlugin createNotePlugin(SearchContext context, List<BaseRecallStrategy> strategies) {

        SyntaxRequest syntaxRequest = context.getSyntaxRequest();
        String index = syntaxRequest.getIndex();
        if (context.getSearchType().equals("ai")) {
            TimeRangeList timeRange = context.getTimeRange();
            if (timeRange != null) {
                syntaxRequest.addBuiltInSorter(new TimeRangeSorter(index, "update_time", timeRange), 0);
            }
        }

        return DefaultSearchPlugin
                .builder()
                .setStrategies(strategies)
                .setCombiner(new DefaultCombiner())
                .build();
    }

    /**
     * Takes the SyntaxRequest directly, not the context, and changes it by adding a PrioritySorter
     * before building with WeightedCombiner.
     */
    public static DefaultSearchPlugin createRecorderPlugin(SyntaxRequest syntaxRequest, List<BaseRecallStrategy> strategies) {

        syntaxRequest.addBuiltInSorter(new PrioritySorter(), 0);

        return DefaultSearchPlugin
                .builder()
                .setStrategies(strategies)
                .setCombiner(new WeightedCombiner())
                .build();
    }

    /**
     * Sets a LocalLanguageChecker on the plugin itself and passes the whole context to
     * SettingsCombiner.
     */
    public static DefaultSearchPlugin createSettingsPlugin(SearchContext context, List<BaseRecallStrategy> strategies) {

        return DefaultSearchPlugin
                .builder()
                .setStrategies(strategies)
                .setChecker(new LocalLanguageChecker())
                .setCombiner(new SettingsCombiner(context))
                .build();
    }

}

/*
 * Builds the search plugin that a request runs with. createPlugin picks createDefaultPlugin or
 * createFullPlugin from the request's plugin type, while mixed requests always get the mix plugin.
 * Both standard paths read the page number, page size and sorters. The default path also takes
 * recall strategies from the parsed syntax request and a combiner named by the request. Strategies
 * come either from the syntax request or from AISearchRecallStrategyFactory, and an empty list
 * stops the build with an IllegalRequestArgumentException carrying code 2.
 */
package com.oplus.oss.server.search;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.exception.IllegalRequestArgumentException;
import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.checker.AlwaysAvailableChecker;
import com.oplus.oss.enginecore.searchengine.collector.Collector;
import com.oplus.oss.enginecore.searchengine.collector.PagedCollector;
import com.oplus.oss.enginecore.searchengine.combine.Combiner;
import com.oplus.oss.enginecore.searchengine.recallstrategy.BaseRecallStrategy;
import com.oplus.oss.enginecore.searchengine.searchplugin.AISearchRecallStrategyFactory;
import com.oplus.oss.enginecore.searchengine.searchplugin.DefaultSearchPlugin;
import com.oplus.oss.enginecore.searchengine.searchplugin.FullSearchPlugin;
import com.oplus.oss.enginecore.searchengine.searchplugin.MixSearchPlugin;
import com.oplus.oss.enginecore.searchengine.searchplugin.SearchPlugin;
import com.oplus.oss.enginecore.searchengine.sorter.ISorter;
import com.oplus.oss.server.search.data.CombinerConfig;

import java.util.List;

/**
 * 根据不同的插件名获取相应的搜索插件
 */
public class SearchPluginFactory {

    /**
     * Joins the syntax request's recall strategies, the combiner named by the request, and a
     * collector, preferring a collector from the page cache.
     */
    public static DefaultSearchPlugin createDefaultPlugin(SearchContext searchContext,
                                                          StandardSearchRequest request) {
        List<BaseRecallStrategy> strategies = searchContext.getSyntaxRequest().getRecallStrategies();
        Combiner combiner = CombinerConfig.createCombiner(request.getRecallStrategyCombiner(), searchContext);
        // Empty strategies abort the request with error code 2, and no plugin is built.
        if (strategies.isEmpty()) {
            throw new IllegalRequestArgumentException("recall strategies is empty!", 2);
        }
        int pageNum = request.getPageNum();
        int pageSize = request.getPageSize();
        //如果有缓存，缓存中会自带排序器；如果没有，使用默认的排序器
        Collector collector = searchContext.getPageCache().createPageCollector(searchContext);
        // With no cached collector, a new PagedCollector gets the page size for both of its first
        // two arguments, then the page number and the syntax request's sorters.
        if (collector == null) {
            List<ISorter> sorters = searchContext.getSyntaxRequest().getSorters();
            collector = new PagedCollector(pageSize, pageSize, pageNum, sorters);
        }

        return DefaultSearchPlugin.builder()
                .setCombiner(combiner)
                .setStrategies(strategies)
                .setCollector(collector)
                .build();
    }


    /**
     * Skips recall strategies, the combiner and the page cache: the full plugin gets a new
     * PagedCollector over the syntax request's sorters.
     */
    public static FullSearchPlugin createFullPlugin(SearchContext searchContext,
                                                    StandardSearchRequest request) {
        int pageNum = request.getPageNum();
        int pageSize = request.getPageSize();
        List<ISorter> sorters = searchContext.getSyntaxRequest().getSorters();
        PagedCollector collector = new PagedCollector(pageSize, pageSize, pageNum, sorters);
        return new FullSearchPlugin(searchContext, collector);
    }

    /**
     * Strategies come from a new AISearchRecallStrategyFactory on each call rather than from the
     * syntax request, and AlwaysAvailableChecker is passed as the checker.
     */
    public static MixSearchPlugin createMixSearchPlugin(SearchContext searchContext) {
        AISearchRecallStrategyFactory factory = new AISearchRecallStrategyFactory();
        List<BaseRecallStrategy> strategies = factory.provideStrategies(searchContext);
        if (strategies.isEmpty()) {
            throw new IllegalRequestArgumentException("recall strategies is empty!", 2);
        }
        return new MixSearchPlugin(searchContext, strategies, new AlwaysAvailableChecker());
    }

    /**
     * The request argument is not read, so the plugin depends only on the context.
     */
    public static SearchPlugin createMixRequestPlugin(SearchContext searchContext,
                                                       MixSearchRequest request) {
        return createMixSearchPlugin(searchContext);
    }

    public static SearchPlugin createPlugin(SearchContext searchContext, StandardSearchRequest request) {
        // Only DEFAULT_SEARCH_PLUGIN and FULL_SEARCH_PLUGIN have cases. Any other value, such as
        // VECTOR_SEARCH_PLUGIN, falls through to the log call and a null return, so callers
        // receive null.
        switch (request.getSearchPlugin()) {
            case DEFAULT_SEARCH_PLUGIN:
                return createDefaultPlugin(searchContext, request);
            case FULL_SEARCH_PLUGIN:
                return createFullPlugin(searchContext, request);
        }
        DmpLog.report("SdkSearchPluginFactory", "unknown search plugin!");
        return null;
    }

}

/*
 * Runs a search as a staged pipeline: the checker vets the request, every recall strategy runs on
 * a parallel stream, the combiner merges their lists, and collectResults drops deleted and
 * filtered documents, loads briefs, runs statistics, scores the rest and feeds them to the
 * collector. The collected list is cached in PageCache, filtered again by the combiner, force-time
 * sorted and sliced to the requested page. Every stage reads the request from one shared
 * SearchContext and records its stage name there. recallOne puts that context in
 * SearchContextHolder for the thread running it and clears it in finally, so recallAll sets it
 * again when the holder reports none.
 */
package com.oplus.oss.enginecore.searchengine.searchplugin;

import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import com.oplus.oss.common.eventtrack.BuriedManager;
import com.oplus.oss.common.eventtrack.BuriedModel;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.InstanceCache;
import com.oplus.oss.config.OSSConfig;
import com.oplus.oss.enginecore.exception.IllegalRequestArgumentException;
import com.oplus.oss.enginecore.exception.InternalSearchException;
import com.oplus.oss.enginecore.exception.NormalException;
import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.SearchContextHolder;
import com.oplus.oss.enginecore.searchengine.checker.AlwaysAvailableChecker;
import com.oplus.oss.enginecore.searchengine.checker.SearchChecker;
import com.oplus.oss.enginecore.searchengine.collector.Collector;
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo;
import com.oplus.oss.enginecore.searchengine.collector.PagedCollector;
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList;
import com.oplus.oss.enginecore.searchengine.combine.Combiner;
import com.oplus.oss.enginecore.searchengine.combine.DefaultCombiner;
import com.oplus.oss.enginecore.searchengine.combine.ForceTimeSorter;
import com.oplus.oss.enginecore.searchengine.dataloader.BriefDataSource;
import com.oplus.oss.enginecore.searchengine.explainvalue.PageCache;
import com.oplus.oss.enginecore.searchengine.explainvalue.ResultList;
import com.oplus.oss.enginecore.searchengine.filter.IFilter;
import com.oplus.oss.enginecore.searchengine.recallstrategy.BaseRecallStrategy;
import com.oplus.oss.enginecore.searchengine.recallstrategy.DefaultRecallStrategy;
import com.oplus.oss.enginecore.searchengine.scorer.ContextScorer;
import com.oplus.oss.enginecore.searchengine.scorer.DefaultFinalScorer;
import com.oplus.oss.enginecore.searchengine.statistics.IStatistics;
import com.oplus.oss.enginecore.searchengine.syntax.SyntaxRequest;
import com.oplus.oss.enginecore.searchengine.utils.DeleteIdManager;
import com.oplus.oss.util.DebugLogger;
import com.search.queryparser.textparser.QueryTermInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultSearchPlugin implements SearchPlugin {


    /**
     * Comes from the builder's public context field, or from SearchContextHolder at construction.
     * When the builder has no collector, the constructor dereferences it at once, so it must be
     * non-null by then.
     */
    public SearchContext searchContext;

    /**
     * Defaults to an empty list. With no strategies, recallAll returns null and search returns
     * null.
     */
    public List<BaseRecallStrategy> recallStrategies;

    /**
     * Used twice: combine merges the recall lists, and applyFilter filters the collected list
     * before paging.
     */
    public Combiner combiner;

    /**
     * Receives every document that survives collectResults. Its offset and count become the result
     * list's start and total count, which computePaging relies on.
     */
    public Collector collector;

    public SearchChecker checker;

    /**
     * The marker argument is ignored; only the builder matters.
     */
    public DefaultSearchPlugin(Builder builder, ConstructorMarker marker) {
        this(builder);
    }

    /**
     * Each component the builder leaves null gets a default here. The default collector depends on
     * searchContext, so the context is resolved first.
     */
    public DefaultSearchPlugin(Builder builder) {
        if (Builder.getContext(builder) == null) {
            searchContext = SearchContextHolder.getContext();
        } else {
            searchContext = Builder.getContext(builder);
        }
        if (Builder.getStrategies(builder) == null) {
            recallStrategies = new ArrayList<>();
        } else {
            recallStrategies = Builder.getStrategies(builder);
        }
        if (Builder.getCombiner(builder) == null) {
            combiner = new DefaultCombiner();
        } else {
            combiner = Builder.getCombiner(builder);
        }
        if (Builder.getCollector(builder) == null) {
            // The page cache is asked for a collector first. Only if it returns null is a
            // PagedCollector built from the request's page size, page number and sorters.
            Collector collector1 = searchContext.getPageCache().createPageCollector(searchContext);
            if (collector1 == null) {
                int pageSize = searchContext.getSyntaxRequest().getPageSize();
                int pageNum = searchContext.getSyntaxRequest().getPageNum();
                collector1 = new PagedCollector(pageSize, pageNum, searchContext.getSyntaxRequest().getSorters());
            }
            collector = collector1;
        } else {
            collector = Builder.getCollector(builder);
        }
        if (Builder.getChecker(builder) == null) {
            checker = new AlwaysAvailableChecker();
        } else {
            checker = Builder.getChecker(builder) ;
        }
    }

    public static Builder builder(){
        return new Builder();
    }

    /**
     * There is no setter for context, so a caller can supply one only through the public field.
     */
    public static class Builder {
        public SearchContext context ;
        public List<BaseRecallStrategy> strategies ;
        public Combiner combiner ;
        public Collector collector ;
        public SearchChecker checker ;

        /**
         * Passes a null marker; the two-argument constructor just delegates.
         */
        public DefaultSearchPlugin build(){
            return new DefaultSearchPlugin(this, null) ;
        }
        public Builder setStrategies(List<BaseRecallStrategy> strategies){
            this.strategies = strategies ;
            return this ;
        }
        public Builder setCombiner(Combiner combiner){
            this.combiner = combiner ;
            return this ;
        }
        public Builder setCollector(Collector collector){
            this.collector = collector ;
            return this ;
        }
        public Builder setChecker(SearchChecker checker){
            this.checker = checker ;
            return this ;
        }

        /**
         * These static accessors let the constructor read builder fields; each returns the raw
         * field, null included.
         */
        public static List<BaseRecallStrategy> getStrategies(Builder builder){
            return builder.strategies ;
        }
        public static Combiner getCombiner(Builder builder){
            return builder.combiner ;
        }
        public static Collector getCollector(Builder builder){
            return builder.collector ;
        }
        public static SearchChecker getChecker(Builder builder){
            return builder.checker;
        }
        public static SearchContext getContext(Builder builder){
            return builder.context;
        }
    }

    @Override
    public CombinedResultList search() throws Exception {
        try {
            String resourceName = searchContext.getSyntaxRequest().getIndex();
            DmpLog.debug("DefaultSearcherPlugin", "resource name : " + resourceName);
            checkRequest();
            searchContext.recordStage("check");
            if (DmpLog.isApkInDebug()) {
                DmpLog.info("DefaultSearcherPlugin", "check request pass");
            }
            List<ResultList> resultList = recallAll();
            searchContext.recordStage("do-search");
            // Null here only when there are no strategies. A strategy that failed contributes a
            // null entry to the list instead.
            if (resultList == null) {
                DebugLogger.log("DefaultSearcherPlugin", String.format("search complete and result is null, search type[%s] search original request[%s],resource name [%s]",
                        searchContext.getSearchType(), searchContext.getSyntaxRequest().toString(), resourceName));
                return null;
            }
            DebugLogger.log("DefaultSearcherPlugin", "search complete, result list has [" + resultList.size() + "] kind recall list " + resourceName);
            Iterable<CombineDocInfo> combineResults = combineResults(resultList);
            searchContext.recordStage("combine");
            if (combineResults == null) {
                DebugLogger.log("DefaultSearcherPlugin", String.format("search complete and after combine result is null, search type[%s] search original request[%s]",
                        searchContext.getSearchType(), searchContext.getSyntaxRequest().toString()));
                return null;
            }
            CombinedResultList collectResults = collectResults(combineResults);
            searchContext.recordStage("collect");
            if (collectResults == null) {
                DebugLogger.log("DefaultSearcherPlugin", "search after collect result length is 0");
                return null;
            }
            searchContext.setRecallResultNum(collectResults.getSize());
            DebugLogger.log("DefaultSearcherPlugin", "search after collect result length [" + collectResults.getSize() + "]");
            // An empty collection returns before caching, combiner filtering and paging, so
            // computePaging never sees an empty list.
            if (collectResults.getSize() == 0) {
                return collectResults;
            }
            // The whole collected list is cached before the combiner filter and the page slice are
            // applied.
            InstanceCache.getInstance(PageCache.class).setResult(searchContext, collectResults);
            CombinedResultList applyFilter = combiner.applyFilter(collectResults);
            // Slice bounds come from the filtered list before ForceTimeSorter runs, and are then
            // applied to the sorted list.
            Pair<Integer, Integer> position = computePaging(applyFilter);
            searchContext.recordStage("sorted-filter");
            applyFilter = ForceTimeSorter.INSTANCE.sort(searchContext, applyFilter);
            return applyFilter.slice(position.first, position.second);
        } catch (Exception e) {
            DmpLog.errorWithThrowable("DefaultSearcherPlugin", String.format("search fail, context[%s] exception[%s].",
                    searchContext.toLogString(), e.toString()), e);
            throw e;
        }
    }

    /**
     * Only an unavailable checker is asked to process; what process does, such as throwing, is up
     * to the checker.
     */
    public final void checkRequest() {
        if(!checker.isAvailable()){
            checker.process() ;
        }
    }

    /**
     * Converts the request page into positions relative to the list's start. Example: pageNum 3,
     * pageSize 10, list start 20 gives start (3-1)*10-20 = 0. With list start 0 it gives 20, and
     * if the total count is 15 that throws. Page 1 never throws, even on a short list.
     */
    public final Pair<Integer, Integer> computePaging(CombinedResultList applyFilter) {
        SyntaxRequest syntaxRequest = searchContext.getSyntaxRequest();
        int pageNum = syntaxRequest.getPageNum();
        int pageSize = syntaxRequest.getPageSize();
        int startPos = applyFilter.getStart();
        int start = (pageNum - 1) * pageSize - startPos;
        if (start >= applyFilter.getTotalCount() && (pageNum > 1)) {
            Map<String, Integer> errorMap = new HashMap<>();
            errorMap.put("pageSize", pageSize);
            errorMap.put("pageNum", pageNum);
            errorMap.put("requestResultStartPos", startPos);
            errorMap.put("start", start);
            errorMap.put("ResultTotalNum", applyFilter.getTotalCount());
            DmpLog.error("DefaultSearcherPlugin", errorMap.toString());
            throw new IllegalRequestArgumentException("page Number is to larger, not enough results", 2);
        }
        // Clamps to the list size, so a short last page yields fewer items. Example: start 20,
        // size 25 gives end 25.
        int end = Math.min(pageSize + start, applyFilter.getSize());
        return new Pair<>(start, end);
    }

    /**
     * Each document goes through these steps in order: deletion check, brief loading,
     * before-filter statistics, filters, after-filter statistics, final score, then collector.add.
     * Afterwards the collector's results are wrapped with statistics extras, start offset and
     * total count.
     */
    public final CombinedResultList collectResults(Iterable<CombineDocInfo> results) {
        if (DmpLog.isApkInDebug()) {
            DmpLog.info("DefaultSearcherPlugin", "start collect resultList");
        }
        SyntaxRequest syntaxRequest = searchContext.getSyntaxRequest();

        List<IStatistics> statisticsList = syntaxRequest.getStatisticsList();
        if (statisticsList == null) {
            statisticsList = new ArrayList<>();
        }
        // Statistics are split once by useBeforeFilter. Before-filter ones see every non-deleted
        // document; the rest see only documents that pass every filter.
        List<IStatistics> beforeFilter = new ArrayList<>();
        List<IStatistics> afterFilter = new ArrayList<>();
        for (IStatistics statistics : statisticsList) {
            if (statistics.useBeforeFilter()) {
                beforeFilter.add(statistics);
            } else {
                afterFilter.add(statistics);
            }
        }
        List<BriefDataSource> briefLoaders = syntaxRequest.getBriefLoaders();
        List<IFilter> filters = syntaxRequest.getFilters();
        ContextScorer scorer = syntaxRequest.getRecallScorer();

        // With no recall scorer in the request, DefaultFinalScorer gives the final score.
        if (scorer == null) {
            scorer = new DefaultFinalScorer();
        }

        new SparseArray<>();
        int[] deletedIds = null;
        // The "domestic" region reads the current deleted ids. Other regions refresh them for the
        // request's index ID first.
        if(TextUtils.equals(OSSConfig.getInstance().getRegion(), "domestic")) {
            deletedIds = DeleteIdManager.getInstance().getDeletedIds();
            if(DmpLog.isApkInDebug()) {
                DmpLog.debug("DefaultSearcherPlugin", "DELETE docs = " + Arrays.toString(deletedIds));
            }
        } else {
            deletedIds = DeleteIdManager.getInstance().getDeletedIdsAndRefresh(syntaxRequest.getIndexID());
            if(DmpLog.isApkInDebug()) {
                DmpLog.info("DefaultSearcherPlugin", "DELETE docs = " + Arrays.toString(deletedIds));
            }
        }
        int totalNum = 0;
        int deletedNum = 0;
        int filterNum = 0;
        for (CombineDocInfo result : results) {
            ++totalNum;
            if (DmpLog.isApkInDebug()) {
                DmpLog.debug("DefaultSearcherPlugin","iter: before delete:doc = " + result.getDocId());
            }
            // Deleted documents are skipped before briefs are loaded and before any statistics,
            // and are counted only in deletedNum.
            if (DeleteIdManager.contains(result.getDocId(), deletedIds)) {
                if (DmpLog.isApkInDebug()) {
                    DmpLog.debug("DefaultSearcherPlugin", "hit deleted:doc = " + result.getDocId());
                }
                ++deletedNum;
                continue;
            }
            // Entry i of the object array holds loader i's brief for this doc, so brief order
            // follows the request's loader order.
            if (briefLoaders != null && briefLoaders.size() != 0) {
                int docId = result.getDocId();
                Object[] objectsList = new Object[briefLoaders.size()];
                for (int i = 0; i < briefLoaders.size(); ++i) {
                    objectsList[i] = briefLoaders.get(i).getBrief(docId);
                }
                result.withObjects(objectsList);
            }
            for (int i = 0; i < beforeFilter.size(); ++i) {
                beforeFilter.get(i).process(result);
            }
            boolean hasFiltered = false;
            if (filters != null) {
                // The first filter that returns true drops the document and later filters are not
                // called. filterNum therefore counts dropped documents, not filter hits.
                for (int i = 0; i < filters.size(); ++i) {

                    if (filters.get(i).filter(result)) {
                        hasFiltered = true;
                        ++filterNum;
                        DmpLog.debug("DefaultSearcherPlugin", "has filtered , name = " +  filters.get(i));
                        break;
                    }
                }
            }
            if (hasFiltered == false) {
                for (int i = 0; i < afterFilter.size(); ++i) {
                    afterFilter.get(i).process(result);
                }
                // Only kept documents are scored, after the after-filter statistics have run on
                // them.
                result.withScore(scorer.scoreFinal(result, searchContext));
                collector.add(result);
            }
        }
        DmpLog.info("DefaultSearcherPlugin",  "result length [" + totalNum + "] before collect, delete num [" + deletedNum
                + "] filter num [" + filterNum + "]" );
        // An empty collector gives an empty list with no statistics extras, start or total count
        // set.
        List<CombineDocInfo> results_back = collector.getResults();
        if (results_back == null || results_back.isEmpty()) {
            return CombinedResultList.empty();
        }
        CombinedResultList combinedResultList = CombinedResultList.fromContext(searchContext, results_back);
        if (combinedResultList == null) {
            return CombinedResultList.empty();
        }
        // Extras from both statistics groups are added, then the resultNum entry from
        // buildStatistics.
        for (IStatistics statistics : statisticsList) {
            combinedResultList.addExtras(statistics.getStatistics());
        }
        combinedResultList.addExtras(buildStatistics());
        // computePaging subtracts this start offset from the requested page position.
        combinedResultList.setStart(collector.getOffset());
        combinedResultList.setTotalCount(collector.getCount());
        return combinedResultList;
    }

    /**
     * Delegates to the combiner. A null return makes search stop and return null.
     */
    public final Iterable<CombineDocInfo> combineResults(List<ResultList> results) {
        if (DmpLog.isApkInDebug()) {
            DmpLog.info("DefaultSearcherPlugin", "start combine multiResultList");
        }
        return combiner.combine(results);
    }

    @Override
    public List<BaseRecallStrategy> getRecallStrategies() {
        return recallStrategies;
    }

    /**
     * Produces one entry per strategy, in strategy order, because collect keeps the parallel
     * stream's encounter order. Entries are null for strategies that failed or returned null.
     */
    public final List<ResultList> recallAll() {
        List<ResultList> result = recallStrategies.parallelStream()
                .map(this::recallOne).collect(Collectors.toList());
        // recallOne clears the holder in finally, and parallel work may run on the calling thread,
        // so the context is set again here when the holder is empty.
        if (SearchContextHolder.getContext() == null) {
            SearchContextHolder.setContext(searchContext);
        }
        if (result.isEmpty()) return null;
        return result;
    }

    /**
     * Returns {"resultNum": {"totalNum": collector count}}. A JSON failure is rethrown as
     * InternalSearchException code 21.
     */
    public final Map<String, JSONObject> buildStatistics() {
        Map<String, JSONObject> retVal = new HashMap<>();
        JSONObject resultMap = new JSONObject();
        try {
            resultMap.put("totalNum", collector.getCount());
        } catch (JSONException e) {
            e.printStackTrace();
            String errorMsg = "json put total num fail, exception:" + e.toString();
            DmpLog.error("DefaultSearcherPlugin", errorMsg);
            throw new InternalSearchException(errorMsg, 21);
        }
        retVal.put("resultNum", resultMap);
        return retVal;
    }

    /**
     * Runs one strategy with searchContext installed in SearchContextHolder for the current
     * thread, and always clears it in finally. An exception is logged, reported to BuriedManager
     * wrapped as NormalException 13008, and turned into a null entry, so one failing strategy does
     * not fail the search.
     */
    public final ResultList recallOne(BaseRecallStrategy strategy) {
        SearchContextHolder.setContext(searchContext);
        ResultList retVal;
        String strategyName = strategy.getClass().getSimpleName();
        String resName = searchContext.getSyntaxRequest().getIndex();
        try {
            retVal = strategy.recall(searchContext);
            if (retVal != null) {
                // The recall type is taken from the strategy's type field, and the type string is
                // later set to its class simple name. Both are set only for a non-null result.
                retVal.setRecallType(strategy.type);
            }
            if (retVal != null) {
                if (DmpLog.isApkInDebug()) {
                    DmpLog.debug("DefaultSearcherPlugin",
                            "resource name [" + resName + "] recallStrategy [" + strategyName +
                                    "] recall num [" + retVal.getLength() + "]" + " recall docs: "
                                    + Arrays.toString(retVal.getDocIDs()));
                    // Matched by simple class name before the cast, to log the query's term words
                    // next to the hit terms.
                    if (strategyName.equals("DefaultRecallStrategy")) {
                        DefaultRecallStrategy defaultRecallStrategy = ((DefaultRecallStrategy) strategy);
                        DmpLog.debug("DefaultSearcherPlugin", "resource name [" + resName + " recall num "
                                + retVal.getLength() + " recall docs: " +
                                Arrays.toString(retVal.getDocIDs())  +
                                ", query " + searchContext.getSyntaxRequest().getKeyword() +
                                " queryTerms " + (defaultRecallStrategy.getTerms() == null ? Collections.emptySet() :
                                (Set) defaultRecallStrategy .getTerms().stream().map(QueryTermInfo::getWord).collect(Collectors.toSet())) +
                                " recallTerms: " + Arrays.toString(retVal.getHitTerms()));
                    }
                } else {
                    DebugLogger.log("DefaultSearcherPlugin", "resource name [" + resName + "] recallStrategy [" + strategyName + "] recall num ["
                            + retVal.getLength() + "]");
                }
                retVal.setRecallTypeStr(strategyName);
            } else {
                DmpLog.error("DefaultSearcherPlugin","resource name [" + resName + "] recallStrategy [" + strategyName + "] recall result list is null");
            }
            // Recorded only when recall did not throw, because the catch returns first.
            searchContext.recordStage(strategyName +" do-search");
        } catch (Exception e) {
            DmpLog.error("DefaultSearcherPlugin",  strategyName+ " recall failed due to Exception \n" + e);
            BuriedManager.getInstance().submit(
                    BuriedModel.createServiceExceptionEvent(resName,new NormalException(e, 13008),strategyName+ " recall failed due to Exception \n"));
            return null;
        } finally {
            SearchContextHolder.clearContext();
        }
        return retVal;
    }
}

/*
 * Skips recall and scans every document id the database flags for the context's resource, in
 * ascending id order. For each id it reads values from preloaded brief cursors aligned to that
 * order, runs the request's statistics and filters, and adds each surviving document to the
 * collector without scoring it. The collector's results then get statistics extras, a start offset
 * and paging. buildDocument hands its CombineDocInfo back through the lastDocInfo field, so search
 * must read it right after each call.
 */
package com.oplus.oss.enginecore.searchengine.searchplugin;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.InstanceCache;
import com.oplus.oss.enginecore.base.RecordCursor;
import com.oplus.oss.enginecore.exception.IllegalRequestArgumentException;
import com.oplus.oss.enginecore.exception.InternalSearchException;
import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.collector.Collector;
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo;
import com.oplus.oss.enginecore.searchengine.collector.DocFeature;
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList;
import com.oplus.oss.enginecore.searchengine.dataloader.BriefDataSource;
import com.oplus.oss.enginecore.searchengine.explainvalue.PageCache;
import com.oplus.oss.enginecore.searchengine.filter.IFilter;
import com.oplus.oss.enginecore.searchengine.recallstrategy.BaseRecallStrategy;
import com.oplus.oss.enginecore.searchengine.sorter.ISorter;
import com.oplus.oss.enginecore.searchengine.statistics.IStatistics;
import com.oplus.oss.enginecore.searchengine.syntax.SyntaxRequest;
import com.oplus.oss.enginecore.storageengine.DatabaseManager;
import com.oplus.oss.enginecore.storageengine.item.PreloadInOrderBrief;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FullSearchPlugin implements SearchPlugin {

    public final SearchContext context;

    public final int resourceId;

    public final Collector collector;

    /**
     * Sorted ascending and never null after construction; PreloadInOrderBrief cursors are built
     * over this same array and order.
     */
    public int[] docIds;

    /**
     * Set by every buildDocument call, even when that document is filtered out.
     */
    private CombineDocInfo lastDocInfo;

    public FullSearchPlugin(SearchContext context, Collector collector) {
        this.context = context;
        this.collector = collector;
        resourceId = context.getIndexConfig().getResourceID();
        // The ids are fetched once here; a missing array becomes an empty one, so search then
        // collects nothing.
        int[] idsList = DatabaseManager.getInstance().getIdsByFlag(resourceId, true);
        docIds = idsList;
        if (docIds != null) {
            Arrays.sort(docIds);
        } else {
            docIds = new int[0];
        }
    }

    /**
     * Rejects a nullable brief field that is also a sorter or filter. Null loaders and loaders
     * without a config are skipped, and a null or empty list passes.
     */
    public static void validateBriefLoaders(List<BriefDataSource> briefLoaders) {
        if (briefLoaders == null || briefLoaders.isEmpty()) {
            return;
        }
        for (BriefDataSource source : briefLoaders) {
            if (source == null || source.getBriefConfig() == null) {
                continue;
            }
            if (source.getBriefConfig().isNullable() && isSortOrFilter(source)) {
                String fieldName = source.getBriefConfig().getFieldName();
                throw new IllegalRequestArgumentException("brief field [" + fieldName + "] is used to sort or filter," +
                        "should not be nullable!", 2);
            }
        }
    }

    /**
     * True when the brief source itself implements ISorter or IFilter.
     */
    public static boolean isSortOrFilter(BriefDataSource source) {
        if (source instanceof ISorter || source instanceof IFilter) {
            return true;
        }
        return false;
    }

    @Override
    public CombinedResultList search() throws Exception {
        List<BriefDataSource> briefLoaders = context.getSyntaxRequest().getBriefLoaders();
        // Validation runs before any cursor is built, so a bad request fails before the full brief
        // data is read.
        validateBriefLoaders(briefLoaders);
        List<RecordCursor> recordCursorList = new ArrayList<>();
        if (briefLoaders != null) {
            recordCursorList.addAll(buildValueSources(briefLoaders));
        }
        List<IFilter> filters = context.getSyntaxRequest().getFilters();
        List<IStatistics> statisticsList = context.getSyntaxRequest().getStatisticsList();
        if (statisticsList == null) {
            statisticsList = new ArrayList<>();
        }
        List<IStatistics> beforeFilters = new ArrayList<>();
        List<IStatistics> afterFilters = new ArrayList<>();
        for (IStatistics statistics : statisticsList) {
            if (statistics.useBeforeFilter()) {
                beforeFilters.add(statistics);
            } else {
                afterFilters.add(statistics);
            }
        }
        // Follows docIds order, so every cursor is read by ascending id.
        for (int docId : docIds) {
            DocFeature document = buildDocument(recordCursorList, filters, beforeFilters, afterFilters, docId);
            if (document == null) {
                continue;
            }
            // Adds the CombineDocInfo that buildDocument stored, not the DocFeature it returned,
            // which only signals that the document was kept.
            collector.add(lastDocInfo);
        }
        CombinedResultList result = buildResult();
        // The total count is set only inside applyStatistics, which returns early when the request
        // has no statistics.
        applyStatistics(result);
        result.setStart(collector.getOffset());
        return applyPaging(result);
    }

    /**
     * Uses the same page arithmetic as DefaultSearchPlugin.computePaging but has no too-large-page
     * check. Example: pageNum 2, pageSize 10, start 0, size 15 gives slice(10, 15). An empty
     * result is returned before caching.
     */
    public final CombinedResultList applyPaging(CombinedResultList result) throws Exception {
        if (result.getSize() == 0) {
            return result;
        }
        InstanceCache.getInstance(PageCache.class).setResult(context, result);
        SyntaxRequest syntaxRequest = context.getSyntaxRequest();
        int pageNum = syntaxRequest.getPageNum();
        int pageSize = syntaxRequest.getPageSize();
        int startPos = result.getStart();
        int start = (pageNum - 1) * pageSize - startPos;
        int end = Math.min(pageSize + start, result.getSize());
        return result.slice(start, end);
    }

    /**
     * Empty or null collector results become an empty list; otherwise the list is built from the
     * context.
     */
    public final CombinedResultList buildResult() {
        List<CombineDocInfo> results = collector.getResults();
        if (results == null || results.size() == 0) {
            return CombinedResultList.empty();
        }
        return CombinedResultList.fromContext(context, results);
    }

    /**
     * Value i comes from cursor i for this doc id, and the DocFeature's rank is the doc id.
     * Statistics run before and after filtering just as in DefaultSearchPlugin.
     */
    public final DocFeature buildDocument(List<RecordCursor> valueSources, List<IFilter> filters, List<IStatistics> beforeFilters, List<IStatistics> afterFilters, int docId) {
        Object[] valueList = new Object[valueSources.size()];
        for (int i = 0; i < valueSources.size(); i++) {
            valueList[i] = valueSources.get(i).get(docId);
        }
        DocFeature result = new DocFeature().withRank(docId);
        CombineDocInfo docInfo = new CombineDocInfo(result,1);
        docInfo.withObjects(valueList);
        lastDocInfo = docInfo;
        for(int i=0; i<beforeFilters.size(); ++i){
            beforeFilters.get(i).process(docInfo);
        }
        boolean filtered = false;
        if (filters != null && !filters.isEmpty()) {
            // Every filter is evaluated even after one has matched; any match drops the document.
            for (IFilter filter : filters) {
                if (filter.filter(docInfo)) {
                    filtered = true;
                }
            }
        }
        if (filtered) {
            return null;
        }
        for(int i=0; i<afterFilters.size(); ++i){
            afterFilters.get(i).process(docInfo);
        }
        return result;
    }

    /**
     * Each loader must supply its total brief, else the request fails and names the field. Each
     * brief is wrapped in a cursor keyed by docIds.
     */
    public final List<RecordCursor> buildValueSources(List<BriefDataSource> briefLoaders) {
        List<RecordCursor> result = new ArrayList<>();
        for (BriefDataSource loader : briefLoaders) {
            if (loader.getTotalBrief() == null) {
                String fieldName = "unknown";
                if (loader.getBriefConfig() != null) {
                    fieldName = loader.getBriefConfig().getFieldName();
                }
                throw new IllegalRequestArgumentException("get brief is null,where fieldname = [" + fieldName + "]", 2);
            }
            result.add(new PreloadInOrderBrief(loader.getTotalBrief(), docIds));
        }
        return result;
    }

    @Override
    public List<BaseRecallStrategy> getRecallStrategies() {
        // This plugin has no recall phase, so asking for strategies always throws.
        throw new UnsupportedOperationException("FullSearchPlugin do not have recall strategies!");
    }

    /**
     * Adds extras from every statistic, then the resultNum entry, and sets the total count from
     * the collector. Nothing is set when the result or the statistics list is null or empty.
     */
    public final void applyStatistics(CombinedResultList result) {
        if (result == null) {
            return;
        }
        List<IStatistics> statisticsList = context.getSyntaxRequest().getStatisticsList();
        if (statisticsList == null || statisticsList.isEmpty()) {
            return;
        }
        for (IStatistics statistics : statisticsList) {
            result.addExtras(statistics.getStatistics());
        }
        Map<String, JSONObject> retVal = new HashMap<>();
        JSONObject resultMap = new JSONObject();
        try {
            resultMap.put("totalNum", collector.getCount());
        } catch (JSONException e) {
            String errorMsg = "json put total num fail, exception:" + e.toString();
            DmpLog.errorWithThrowable("FullSearchPlugin", errorMsg, e);
            throw new InternalSearchException(errorMsg, 21);
        }
        retVal.put("resultNum", resultMap);
        result.setTotalCount(collector.getCount());
        result.addExtras(retVal);
    }
}

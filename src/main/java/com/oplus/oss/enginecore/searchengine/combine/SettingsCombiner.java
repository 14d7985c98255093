/*
 * Combiner for Settings search: it merges hits through SettingsCombineWorker and filters out
 * entries marked as non-indexed. Filtering looks up each doc's meta record. On the first call it
 * warms the shared non-index map by fetching data for up to ten packages in the background,
 * waiting a bounded time. A doc is dropped when its package, authority and key identity appears in
 * that package's non-index set, and filterResults, applyFilter and filterDocIds all apply this
 * test.
 */
package com.oplus.oss.enginecore.searchengine.combine;

import com.oplus.oss.common.system.SystemProps;
import com.oplus.oss.common.thread.BackgroundExecutor;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.IndexConfig;
import com.oplus.oss.enginecore.base.FieldStore;
import com.oplus.oss.enginecore.indexengine.IndexHelper;
import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.SearchContextHolder;
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo;
import com.oplus.oss.enginecore.searchengine.explainvalue.ResultList;
import com.oplus.oss.enginecore.searchengine.explainvalue.SettingsCursorUtil;
import com.oplus.oss.enginecore.storageengine.DatabaseManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class SettingsCombiner implements Combiner {

    private static final String TAG = "SettingsCombiner";

    private final SearchContext searchContext;
    private final short packageFieldId;

    private final short authorityFieldId;

    private final short dataKeyFieldId;

    // 首次预热时拉取nonIndex的包名数量
    private static final int NON_INDEX_WARM_NUM = 10;

    /**
     * Cleared after the first warmup so that later filter calls skip the fetch; setNeedsWarmup
     * re-arms it.
     */
    private boolean needsWarmup = true;

    public SettingsCombiner(SearchContext searchContext) {
        this.searchContext = searchContext;
        final IndexConfig indexConfig = searchContext.getIndexConfig();
        packageFieldId = (short) indexConfig.getStoreFieldId("package");
        authorityFieldId = (short) indexConfig.getStoreFieldId("authority");
        dataKeyFieldId = (short) indexConfig.getStoreFieldId("data_key_reference");
    }

    @Override
    public CombinedResultList applyFilter(CombinedResultList results) {
        return filterNonIndexed(results);
    }

    @Override
    public Iterable<CombineDocInfo> combine(List<ResultList> results) {
        // Returns null only when every list is null or empty.
        if (results.stream().allMatch(result -> null == result || result.getLength() == 0)) {
            return null;
        }

        final int recallSize = SearchContextHolder.getContext().getSyntaxRequest().getRecallStrategies().size();

        // Removes null and empty lists from the caller's list in place, before the worker reads
        // it.
        results.removeIf(result -> result == null || result.getLength() == 0);

        return new SettingsCombineWorker(searchContext, results, new DefaultResultMerger(), recallSize);
    }

    @Override
    public List<CombineDocInfo> filterResults(List<CombineDocInfo> results) {
        // Wraps the list, filters it, then copies the survivors back out in iteration order.
        final CombinedResultList combinedResultList = filterNonIndexed(CombinedResultList.fromContext(searchContext, results));
        final List<CombineDocInfo> filteredResults = new ArrayList<>();

        for (CombineDocInfo combineDocInfo : combinedResultList) {
            filteredResults.add(combineDocInfo);
        }

        return filteredResults;
    }

    @Override
    public List<Integer> filterDocIds(List<Integer> docIds) {
        // Returns the input unchanged when it is empty, when the non-index map is missing or
        // empty, or when meta records cannot be read. Meta records are matched by position, so
        // record i must belong to docIds[i].
        if (!docIds.isEmpty()) {
            ConcurrentHashMap<String, HashSet<String>> nonIndexMap = SettingsCursorUtil.getNonIndexMap();
            if (nonIndexMap != null && !nonIndexMap.isEmpty()) {
                final List<FieldStore> metaRecords = DatabaseManager.getInstance()
                        .getMetaRecordsByIds(searchContext.getSyntaxRequest().getIndexID(), docIds.stream().mapToInt(Integer::intValue).toArray());

                if (metaRecords == null) {
                    return docIds;
                }

                final List<Integer> filteredDocIds = new ArrayList<>();
                final List<Integer> nonIndexDocIds = new ArrayList<>();

                for (int i = 0; i < docIds.size(); i++) {
                    final int docId = docIds.get(i);

                    if (!isNonIndexed(nonIndexMap, metaRecords.get(i))) {
                        filteredDocIds.add(docId);
                    } else {
                        nonIndexDocIds.add(docId);
                    }
                }
                DmpLog.debug(TAG, "none index filter, doc ids:" + nonIndexDocIds);

                return filteredDocIds;
            }
        }

        return docIds;
    }

    /**
     * 按包名分组
     */
    private LinkedHashMap<String, List<FieldStore>> groupByPackage(List<FieldStore> metaRecords) {
        // The map's insertion order follows the first appearance of each package, which decides
        // which packages the warmup picks; null records are skipped.
        LinkedHashMap<String, List<FieldStore>> packageMap = new LinkedHashMap<>();
        // 按包名分组
        for (FieldStore record : metaRecords) {
            if (null == record) {
                continue;
            }
            String packageName = (String) record.getFieldValue(packageFieldId);
            if (!packageMap.containsKey(packageName)) {
                packageMap.put(packageName, new ArrayList<>());
            }
            packageMap.get(packageName).add(record);
        }
        return packageMap;
    }

    /**
     * The order of steps matters. Doc ids are gathered in iteration order and meta records are
     * fetched for them, then the i-th record is tested against the i-th result, so any reordering
     * between these steps would pair results with the wrong records.
     */
    public CombinedResultList filterNonIndexed(CombinedResultList results) {
        final int[] docIds = collectDocIds(results);
        final List<FieldStore> metaRecords = DatabaseManager.getInstance()
                .getMetaRecordsByIds(searchContext.getSyntaxRequest().getIndexID(), docIds);

        if (null == metaRecords) {
            return results;
        }

        // 按包名分组，便于后续warm up
        final LinkedHashMap<String, List<FieldStore>> packageMap = groupByPackage(metaRecords);

        // Warmup runs before the map is read, so fetched data can already be present on this first
        // call.
        if (needsWarmup) {
            // 全量取前几个包名的nonIndex，放到数据结构内
            fetchNonIndexPackages(packageMap, NON_INDEX_WARM_NUM);
            this.needsWarmup = false;
        }

        final ConcurrentHashMap<String, HashSet<String>> nonIndexMap = SettingsCursorUtil.getNonIndexMap();

        if (null == nonIndexMap || nonIndexMap.isEmpty()) {
            return results;
        }

        // ALL_DMP_SETTINGS_USE为1时可搜索所有设置，不做nonIndex过滤
        int allDmpSettings = SystemProps.getInt("all_dmp_settings_use", 0);
        if (allDmpSettings == 1) {
            DmpLog.debug(TAG, "ALL_DMP_SETTINGS_USE can search all Settings");
            return results;
        }

        final Iterator<CombineDocInfo> iterator = results.iterator();
        final List<CombineDocInfo> filtered = new ArrayList<>();

        int i = 0;
        // log filter docId
        List<Integer> filterIds = new ArrayList<>();
        while (iterator.hasNext()) {
            final CombineDocInfo info = iterator.next();

            if (!isNonIndexed(nonIndexMap, metaRecords.get(i))) {
                filtered.add(info);
            } else {
                filterIds.add(info.getDocId());
            }
            i++;
        }
        DmpLog.debug(TAG, "none index filter, doc ids:" + filterIds);

        // Builds a new list from the survivors; e.g. five results with the second one non-indexed
        // give four, and the dropped doc id is logged.
        return CombinedResultList.fromContext(searchContext, filtered);
    }

    /**
     * Uses the sort rank when it is zero or more, and the doc id otherwise; e.g. sort rank -1 and
     * doc id 42 give 42.
     */
    private int[] collectDocIds(CombinedResultList results) {
        final int[] docIds = new int[results.getSize()];
        int i = 0;

        for (CombineDocInfo info : results) {
            // sortRank小于0时使用docId
            final int docId = info.getSortRank() < 0 ? info.getDocId() : info.getSortRank();
            docIds[i++] = docId;
        }

        return docIds;
    }

    // 判断记录对应的设置项是否在该包的nonIndex集合中
    private boolean isNonIndexed(ConcurrentHashMap<String, HashSet<String>> nonIndexMap, FieldStore record) {
        // A missing record counts as indexed, so that doc is kept.
        if (null == record) {
            return false;
        }

        final String packageName = (String) record.getFieldValue(packageFieldId);
        final String authority = (String) record.getFieldValue(authorityFieldId);
        final String key = (String) record.getFieldValue(dataKeyFieldId);
        final HashSet<String> packageNonIndex = nonIndexMap.get(packageName);

        // The lookup has two levels: first the package's set, then the identity built from
        // package, authority and key.
        return null != packageNonIndex && packageNonIndex.contains(
                SettingsCursorUtil.createIdentify(packageName, authority, key));
    }

    /**
     * 异步拉取前warmNum个包名的nonIndex，并按请求的latency等待结果
     *
     * @param packageMap 按包名分组的记录
     * @param warmNum    最多拉取的包名数量
     */
    private void fetchNonIndexPackages(LinkedHashMap<String, List<FieldStore>> packageMap, int warmNum) {
        long beginTs = System.currentTimeMillis();
        // 取前几个包名
        final int minNum = Math.min(packageMap.size(), warmNum);
        final String packageNames = packageMap.keySet()
                .stream()
                .limit(minNum)
                .collect(Collectors.joining(","));

        try {
            final ExecutorService pool = BackgroundExecutor.getExecutor();
            final CountDownLatch countDownLatch = new CountDownLatch(1);
            Runnable task = new FetchNonIndexTask(minNum, packageNames, countDownLatch);
            pool.submit(task);
            // 设置app发起的keyword搜索不等待，其余按请求的latency等待
            if ("com.android.settings".equals(searchContext.getSourceName()) && "keyword".equals(searchContext.getSearchType())) {
                DmpLog.info(TAG, "no wait as call by app: " + searchContext.getSourceName());
                // A zero wait returns at once and does not stop the task, so its results may reach
                // the map only after this call.
                countDownLatch.await(0, TimeUnit.MILLISECONDS);
            } else {
                int latency = searchContext.getSyntaxRequest().getLatency();
                DmpLog.info(TAG, "nonIndex fetch waiting time: " + latency);
                // A latency of zero or less falls back to 100 ms; a timeout does not cancel the
                // submitted task.
                countDownLatch.await(latency > 0 ? latency : 100, TimeUnit.MILLISECONDS);
            }
            // Runs whether or not the wait finished in time.
            IndexHelper.fetchNonIndexSettings();
        } catch (InterruptedException e) {
            DmpLog.error(TAG, "thread error: " + e.getMessage());
        }
        long endTs = System.currentTimeMillis();
        DmpLog.info(TAG, "complete packages nonIndex fetch, cost " + (endTs - beginTs) + "ms");
    }

    /**
     * Fetches non-index data in the background for a comma-joined package list and signals the
     * latch when done; taskCount is used only in the log.
     */
    private static class FetchNonIndexTask implements Runnable {
        private final String packageNames;
        private final int taskCount;
        private final CountDownLatch latch;
        public FetchNonIndexTask(int taskCount, String packageNames, CountDownLatch latch) {
            this.taskCount = taskCount;
            this.packageNames = packageNames;
            this.latch = latch;
        }

        @Override
        public void run() {
            DmpLog.debug(TAG, "fetch nonIndex by packageNames: " + packageNames + ", task: " + taskCount + ", thread：" + Thread.currentThread().getName());
            try {
                SettingsCursorUtil.fetchNonIndexByPkgNames(packageNames);
            } catch (Exception e) {
                DmpLog.error(TAG, e.getMessage());
            } finally {
                // Counting down in finally means a failed fetch ends the caller's wait early
                // instead of leaving it to run to the timeout.
                latch.countDown();
            }
        }
    }
    public void setNeedsWarmup(boolean needsWarmup) {
        this.needsWarmup = needsWarmup;
    }
}

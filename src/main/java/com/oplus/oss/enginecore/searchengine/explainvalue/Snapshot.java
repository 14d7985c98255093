/*
 * Caches one search result list for each source and index pair so that later pages of the same
 * task can be served without searching again. setResult stores the whole list together with its
 * total, its params digest and its taskID. getResultList returns a page slice only when the
 * request carries the same non-empty taskID. A request with the same taskID but a different params
 * digest, or a page that starts past the cached total, throws InternalSearchException with code
 * 14. createCollector is separate from the cache and always builds a FirstPageCollector.
 */
package com.oplus.oss.enginecore.searchengine.explainvalue;

import android.text.TextUtils;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.exception.InternalSearchException;
import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.collector.Collector;
import com.oplus.oss.enginecore.searchengine.collector.FirstPageCollector;
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList;
import com.oplus.oss.enginecore.searchengine.sorter.ISorter;
import com.oplus.oss.enginecore.searchengine.syntax.SyntaxRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 检索结果缓存机制
 */
public class Snapshot {
    private static final String TAG = "Snapshot";
    // key：source_name + index，value：CacheEntry
    private final Map<String, CacheEntry> mCache;

    public Snapshot() {
        this.mCache = new HashMap<>();
    }

    /**
     * 生成缓存key
     */
    private String cacheKey(SearchContext searchContext) {
        // Plain concatenation with no separator, for example source "files" and index "3" give
        // "files3".
        return searchContext.getSourceName() + searchContext.getSyntaxRequest().getIndex();
    }

    /**
     * 获取缓存，如果无法从缓存获取数据，则返回null
     * 1、根据业务侧上传的taskID判断是否使用缓存
     * 2、根据param digest判断避免差异参数查询
     */
    private CacheEntry getCache(SearchContext searchContext) {
        String cacheKey = cacheKey(searchContext);
        String reqTaskID = searchContext.getSyntaxRequest().getTaskID();
        SyntaxRequest syntaxRequest = searchContext.getSyntaxRequest();
        CacheEntry cache = this.mCache.get(cacheKey);
        // A null return means a cache miss. Requests without a taskID never hit, even when an
        // entry exists for the key.
        if (TextUtils.isEmpty(reqTaskID) || cache == null || !CacheEntry.getTaskId(cache).equals(searchContext.getSyntaxRequest()
                .getTaskID())) {
            // taskID为空、无缓存或taskID不一致则返回null
            return null;
        }
        // The taskID matched, so a different digest means the same task was sent with different
        // parameters. That is rejected instead of being treated as a miss.
        if (!CacheEntry.getSign(cache).equals(searchContext.paramsDigest())) {
            String err = String.format("taskID[%s] cache sign[%s] request sign[%s] not equal.", syntaxRequest.getTaskID(), CacheEntry.getSign(cache),
                    searchContext.paramsDigest());
            DmpLog.error(TAG, err);
            // 同一个task的sign不相等，抛出InternalSearchException
            throw new InternalSearchException(err, 14);
        }
        return cache;
    }


    /**
     * 根据请求的sorters创建collector
     */
    public Collector createCollector(SearchContext searchContext) {
        // Uses only the request's sorters and does not consult the cache.
        List<ISorter> sorters = searchContext.getSyntaxRequest().getSorters();
        return new FirstPageCollector(sorters);
    }

    /**
     * 优先从缓存中获取检索结果List
     */
    public CombinedResultList getResultList(SearchContext searchContext) {
        SyntaxRequest syntaxRequest = searchContext.getSyntaxRequest();
        CacheEntry cache = getCache(searchContext);
        // A null return lets the caller tell a miss apart from a page taken from the cache.
        if (cache == null) {
            return null;
        }
        int reqPageNum = syntaxRequest.getPageNum(); // 当前请求的页码数
        int reqPageSize = syntaxRequest.getPageSize(); // 当前请求的页长度
        // Page numbers start at 1. Example: pageNum 3 and pageSize 20 give begin 40 and end 60.
        int begin = (reqPageNum - 1) * reqPageSize; // 当前请求的页码数对应底层的起始位置
        int end = begin + reqPageSize; // 当前请求的页码数对应底层的结束位置
        // With a cached total of 45, page 3 (begin 40) is allowed and page 4 (begin 60) throws.
        if (begin >= CacheEntry.getTotal(cache)) {
            // 起始位置不小于缓存的总数量，则抛出InternalSearchException
            String err = String.format("taskID[%s] request page num[%d] page size[%d] cache result num[%d], request illegal.",
                    syntaxRequest.getTaskID(), reqPageNum, reqPageSize, CacheEntry.getTotal(cache));
            DmpLog.error(TAG, err);
            throw new InternalSearchException(err, 14);
        }
        // In the example above, slice clamps end 60 to 45 and returns the last 5 results.
        return cache.slice(begin, end, reqPageSize);
    }

    /**
     * 设置缓存数据
     */
    public void setResult(SearchContext searchContext, CombinedResultList combinedResultList) {
        // Replaces any earlier entry under the same key, so a new taskID for that source and index
        // discards the previous task's cache.
        String cacheKey = cacheKey(searchContext);
        CacheEntry cache = new CacheEntry();
        CacheEntry.setResultList(cache, combinedResultList);
        // The total comes from getTotalCount, which is the bound that paging checks against.
        CacheEntry.setTotal(cache, combinedResultList.getTotalCount());
        CacheEntry.setSign(cache, searchContext.paramsDigest());
        CacheEntry.setTaskId(cache, searchContext.getSyntaxRequest().getTaskID());
        this.mCache.put(cacheKey, cache);
    }

    /**
     * One cached search. Its fields are public and are also set and read through static helpers
     * that take the entry as an argument.
     */
    public static class CacheEntry {
        public String sign; // 签名
        public int total; // 总量
        public String taskId; // taskID
        public CombinedResultList resultList; // 结果List

        public static void setSign(CacheEntry cache, String sign) {
            cache.sign = sign;
        }

        public static void setResultList(CacheEntry cache, CombinedResultList resultList) {
            cache.resultList = resultList;
        }

        public static void setTaskId(CacheEntry cache, String taskId) {
            cache.taskId = taskId;
        }

        public static void setTotal(CacheEntry cache, int total) {
            cache.total = total;
        }

        public static int getTotal(CacheEntry cache) {
            return cache.total;
        }

        public static String getTaskId(CacheEntry cache) {
            return cache.taskId;
        }

        public static String getSign(CacheEntry cache) {
            return cache.sign;
        }

        public CombinedResultList slice(int start, int end, int pageSize) {
            // end may go past total by up to one page so that a short last page is allowed. Calls
            // from getResultList, where begin is below total, always pass this check.
            if (start < 0 || start > end || end > total + pageSize) {
                String err = String.format("start[%d] end[%d] pageSize[%d] cache total num[%d] is illegal.", start, end, pageSize, total);
                DmpLog.error(TAG, err);
                throw new InternalSearchException(err, 14);
            }
            // Clamped so the underlying list is never sliced past the cached total.
            end = Math.min(end, total);
            return resultList.slice(start, end);
        }
    }
}

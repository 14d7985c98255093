/*
 * Caches combined search results per request digest so later pages can be served or resumed
 * without searching again. A result is kept under context.paramsDigest(), and its key is also
 * listed under the index name so clearCache can drop every result for that index. Before each
 * lookup, isKeyExpired compares a fingerprint of the index (clear time and two document counts)
 * with the one last stored, and clears the index's results when it differs. Requests flagged for
 * snapshot use bypass all of this and go to mSnapshot. getResult serves a page straight from a
 * cached list, while createPageCollector instead builds a collector that resumes from the cached
 * document just before the requested page.
 */
package com.oplus.oss.enginecore.searchengine.explainvalue;

import android.util.SparseArray;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo;
import com.oplus.oss.enginecore.searchengine.collector.Collector;
import com.oplus.oss.enginecore.searchengine.collector.SortedCollector;
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList;
import com.oplus.oss.enginecore.searchengine.dataloader.BriefDataSource;
import com.oplus.oss.enginecore.storageengine.DatabaseManager;
import com.oplus.oss.enginecore.storageengine.prefs.ScopedPrefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PageCache {

    /**
     * Fingerprint of an index's state, and two fingerprints are equal only when all three fields
     * match.
     */
    public static final class IndexChangeInfo {
        public static final long UNCLEARED = -1;
        private static final int INVALID_DOC_NUM = -1;
        public long clearTimeStamp;
        public int deletedDocNum;
        public int metaDocNum;

        /**
         * Leaves clearTimeStamp at 0 and both counts at -1.
         */
        public IndexChangeInfo() {
            this.deletedDocNum = -1;
            this.metaDocNum = -1;
        }

        public IndexChangeInfo(long val, int deletedDocNum, int metaDocNum) {
            this.clearTimeStamp = val;
            this.deletedDocNum = deletedDocNum;
            this.metaDocNum = metaDocNum;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            IndexChangeInfo that = (IndexChangeInfo) obj;
            if (this.clearTimeStamp != that.clearTimeStamp) {
                return false;
            }
            if (this.deletedDocNum != that.deletedDocNum) {
                return false;
            }
            return this.metaDocNum == that.metaDocNum;
        }

        @Override
        public int hashCode() {
            // Folds the long's high and low halves together and then mixes in the counts with
            // factor 31.
            int result = (int) ((this.clearTimeStamp >>> 32) ^ this.clearTimeStamp);
            return (((result * 31) + this.deletedDocNum) * 31) + this.metaDocNum;
        }

        @Override
        public String toString() {
            return "IndexChangeInfo{clearTimeStamp=" + this.clearTimeStamp + ", deletedDocNum=" + this.deletedDocNum + ", metaDocNum=" + this.metaDocNum + '}';
        }
    }

    private static final int HASH_CODE_NUM = 31;
    private static final int MAX_INNER_PAGE_CACHE = 500;
    private static final String TAG = "NewPageCache";
    /**
     * Holds at most 10 result lists, so older ones can be evicted while mIndexToKeys still lists
     * their keys, and invalidating such a key does nothing.
     */
    Cache<String, CombinedResultList> mCache = CacheBuilder.newBuilder().maximumSize(10L).build();
    HashMap<String, List<String>> mIndexToKeys = new HashMap<>();
    Snapshot mSnapshot = new Snapshot();
    /**
     * Last fingerprint seen per index id, which checkIndexChanged both reads and overwrites.
     */
    protected final SparseArray<IndexChangeInfo> mIndexChangeInfoInCache = new SparseArray<>();

    public PageCache() {
    }

    /**
     * Largest multiple of pageSize not above 500, e.g. pageSize 30 gives 30 * 16 = 480.
     */
    private int getCacheSize(int pageSize) {
        int totalSize = MAX_INNER_PAGE_CACHE;
        return pageSize * (totalSize / pageSize);
    }

    public static int getMaxCacheSize() {
        return MAX_INNER_PAGE_CACHE;
    }

    /**
     * Returns the cached document just before the requested page, e.g. page 3 of size 10 gives
     * position 19, read at offset 19 - start in the cached list. It gives null when the index
     * changed, nothing is cached, or the position is outside the cached range.
     */
    private CombineDocInfo getSearchAfter(SearchContext context) {
        if (isKeyExpired(context)) {
            clearCache(context);
            return null;
        }
        String key = context.paramsDigest();
        CombinedResultList crl = mCache.getIfPresent(key);
        if (crl == null) {
            return null;
        }
        int start = crl.getStart();
        int end = crl.end();
        int searchAfterPos = getSearchAfterPos(context.getSyntaxRequest().getPageNum(), context.getSyntaxRequest().getPageSize());
        if (searchAfterPos < start || searchAfterPos > end) {
            return null;
        }
        CombineDocInfo di = crl.getItem(searchAfterPos - start);
        if (di == null) {
            return null;
        }
        // Attaches one brief object per loader, in loader order, to the document the collector
        // will resume from.
        List<BriefDataSource> briefLoaders = context.getSyntaxRequest().getBriefLoaders();
        if (briefLoaders != null) {
            int len = briefLoaders.size();
            Object[] objs = new Object[len];
            for (int i = 0; i < len; i++) {
                objs[i] = briefLoaders.get(i).getBrief(di.getDocId());
            }
            di.withObjects(objs);
        }
        return di;
    }

    /**
     * Stores the current fingerprint when it differs, so only the first call after a change
     * returns true and the ones after it return false. The very first call for an index always
     * returns true, because nothing is stored yet.
     */
    public boolean checkIndexChanged(int indexId) {
        synchronized (this) {
            IndexChangeInfo current = getCurIndexChangeInfo(indexId);
            IndexChangeInfo cached = this.mIndexChangeInfoInCache.get(indexId);
            if (current.equals(cached)) {
                DmpLog.info(TAG, "indexId = [" + indexId + "] do not change");
                return false;
            }
            this.mIndexChangeInfoInCache.put(indexId, current);
            DmpLog.info(TAG, "index has changed, in cache:" + (cached == null ? "null" : cached) + "\n current:" + current.toString());
            return true;
        }
    }

    /**
     * Drops only the results listed under this request's index name.
     */
    public synchronized void clearCache(SearchContext context) {
        String indexName = context.getSyntaxRequest().getIndex();
        List<String> keys = this.mIndexToKeys.get(indexName);
        if (keys != null) {
            for (String key : keys) {
                this.mCache.invalidate(key);
            }
        }
    }

    /**
     * Returns null when the page is larger than 500 or there is no cached document to resume from.
     */
    public synchronized Collector createPageCollector(SearchContext context) {
        if (context.getSyntaxRequest().isUseSnapshot()) {
            return this.mSnapshot.createCollector(context);
        }
        if (context.getSyntaxRequest().getPageSize() > MAX_INNER_PAGE_CACHE) {
            return null;
        }
        CombineDocInfo startDoc = getSearchAfter(context);
        if (startDoc == null) {
            return null;
        }
        // Sizes the collector to whole pages within the 500 limit and starts it at the position
        // just after the cached document.
        int arraySize = getCacheSize(context.getSyntaxRequest().getPageSize());
        int startIndex = getSearchAfterPos(context.getSyntaxRequest().getPageNum(), context.getSyntaxRequest().getPageSize());
        return new SortedCollector(arraySize, context.getSyntaxRequest().getSorters(), startDoc, startIndex);
    }

    public IndexChangeInfo getCurIndexChangeInfo(int indexId) {
        // Reads -1 when no clear time is stored, the same value as UNCLEARED.
        long clearTime = new ScopedPrefs(indexId).getLong("CLEAR_DATA_TIME", -1L);
        int deletedDocNum = DatabaseManager.getInstance().getCountExcluding(indexId, false);
        int unDeletedDocNum = DatabaseManager.getInstance().getCount(indexId);
        return new IndexChangeInfo(clearTime, deletedDocNum, unDeletedDocNum);
    }

    /**
     * Serves the requested page from the cached list, where pages are 1-based. For the first page
     * of a list cached from 0, it returns the list whole or cut to pageSize. Otherwise it returns
     * null when any part of the page lies outside the cached range, and slices it out when the
     * page fits inside. For example, page 2 of size 10 asks for [10,20), which a list covering 0
     * to 50 returns as slice(10,20).
     */
    public synchronized CombinedResultList getResult(SearchContext context) {
        if (context.getSyntaxRequest().isUseSnapshot()) {
            DmpLog.debug(TAG, "use snapshot , from snapshot take data");
            return this.mSnapshot.getResultList(context);
        }
        if (!isKeyExpired(context)) {
            CombinedResultList crl = this.mCache.getIfPresent(context.paramsDigest());
            if (crl == null) {
                return null;
            }
            int pageNum = context.getSyntaxRequest().getPageNum();
            int pageSize = context.getSyntaxRequest().getPageSize();
            int requestStartInTotalResults = (pageNum - 1) * pageSize;
            int requestEndInTotalResults = requestStartInTotalResults + pageSize;
            int startInTotalResults = crl.getStart();
            int length = crl.getSize();
            int endInTotalResults = crl.end();
            DmpLog.debug(TAG, "when get data from cache , pageNum = " + pageNum + " , pageSize = " + pageSize + " , requestStart = " + requestStartInTotalResults + " , requestEnd = " + requestEndInTotalResults + " , startInTotalResults = " + startInTotalResults + " , endInTotalResults = " + endInTotalResults + " , cache length = " + length);
            // The first page is served even when the cache holds fewer items than pageSize.
            if (requestStartInTotalResults == 0 && startInTotalResults == 0) {
                if (length <= pageSize) {
                    return crl;
                }
                DmpLog.debug(TAG, "cache length more than pageSize");
                return crl.slice(0, pageSize);
            } else if (requestStartInTotalResults < startInTotalResults || requestEndInTotalResults > endInTotalResults) {
                DmpLog.debug(TAG, "need data exclude cache");
                return null;
            } else {
                DmpLog.debug(TAG, "need use page cut cache data");
                return crl.slice(requestStartInTotalResults, requestEndInTotalResults);
            }
        } else {
            DmpLog.info(TAG, "get cached result null due to key expired");
            clearCache(context);
            return null;
        }
    }

    /**
     * Position of the last document on the previous page, so page 1 gives -1 and page 3 of size 10
     * gives 19.
     */
    public int getSearchAfterPos(int pageNum, int pageSize) {
        return ((pageNum - 1) * pageSize) - 1;
    }

    /**
     * Has the side effect of updating the stored fingerprint, so calling it twice for one request
     * lets the second call report no change.
     */
    public boolean isKeyExpired(SearchContext context) {
        if (checkIndexChanged(context.getSyntaxRequest().getIndexID())) {
            DmpLog.info(TAG, "key is expired due to index changed, index id = " + context.getSyntaxRequest().getIndexID() + "; index name = " + context.getSyntaxRequest().getIndex());
            return true;
        }
        return false;
    }

    /**
     * Snapshot requests are handed to mSnapshot, and other results are stored under the digest and
     * listed under their index name. The key is appended on every call, so the same key can appear
     * more than once in the list.
     */
    public synchronized void setResult(SearchContext context, CombinedResultList crl) {
        if (context.getSyntaxRequest().isUseSnapshot()) {
            DmpLog.debug(TAG, "use snapshot need does not cache");
            this.mSnapshot.setResult(context, crl);
            return;
        }
        int pageSize = context.getSyntaxRequest().getPageSize();
        String key = context.paramsDigest();
        if (!shouldCache(crl, pageSize)) {
            DmpLog.report(TAG, "request page size = " + pageSize + ", should not cache");
            return;
        }
        String indexName = context.getSyntaxRequest().getIndex();
        if (!this.mIndexToKeys.containsKey(indexName)) {
            this.mIndexToKeys.put(indexName, new ArrayList<>());
        }
        this.mIndexToKeys.get(indexName).add(key);
        this.mCache.put(key, crl);
    }

    /**
     * Any page of 500 or fewer is cached. A larger page is cached only when its list starts at
     * position 0 and holds no more than 500 items.
     */
    public boolean shouldCache(CombinedResultList crl, int pageSize) {
        if (pageSize <= MAX_INNER_PAGE_CACHE) {
            return true;
        }
        int startInTotalResults = crl.getStart();
        int length = crl.getSize();
        DmpLog.debug(TAG, "should cache , startInTotalResults = " + startInTotalResults + " , length = " + length);
        if (startInTotalResults != 0 || length > MAX_INNER_PAGE_CACHE) {
            return false;
        }
        return true;
    }
}

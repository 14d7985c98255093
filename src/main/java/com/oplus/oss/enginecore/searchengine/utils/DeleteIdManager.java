/*
 * Caches, per index ID, the IDs that DatabaseManager returns from getIdsByFlag(indexID, false),
 * and reloads them only when database counts change. Two independent caches exist: getDeletedIds
 * keys its refresh on a pair of counts and reports through the current search context, while
 * loadDeletedIds and getDeletedIdsAndRefresh key theirs on the number of IDs loaded. All instance
 * methods are synchronized on the single instance from getInstance; contains is a stateless binary
 * search over such an ID array.
 */
package com.oplus.oss.enginecore.searchengine.utils;

import android.util.Pair;
import android.util.SparseArray;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.SearchContextHolder;
import com.oplus.oss.enginecore.storageengine.DatabaseManager;

/**
 * Deleted ID Manager
 */
public class DeleteIdManager {

    /**
     * Volatile for the double-checked locking in getInstance: a thread that sees a non-null
     * reference also sees a fully constructed object.
     */
    public static volatile DeleteIdManager instance;

    public final SparseArray<int[]> deletedIdsByIndex = new SparseArray<>();
    public final SparseArray<Integer> deletedCounts = new SparseArray<>();

    public SparseArray<int[]> deletedIdsCache = null;
    public SparseArray<Pair<Integer, Integer>> stateByIndex = null;

    public static DeleteIdManager getInstance() {
        DeleteIdManager localRef = instance;
        if (localRef == null) {
            synchronized (DeleteIdManager.class) {
                localRef = instance;
                if (localRef == null) {
                    instance = localRef = new DeleteIdManager();
                }
            }
        }
        return localRef;
    }

    /**
     * The array must be sorted ascending; null or empty returns false. For [2, 5, 9] and 5, the
     * first probe at middle 1 matches.
     */
    public static boolean contains(int docId, int[] recallType) {
        if (recallType == null || recallType.length == 0) {
            return false;
        }

        int start = 0;
        int end = recallType.length - 1;
        while (start <= end) {
            int middle = (start + end) / 2;
            int cur = recallType[middle];
            if (cur > docId) {
                end = middle - 1;
            } else if (cur < docId) {
                start = middle + 1;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取被标记删除的文档ID
     *
     * @return 被标记删除的文档ID
     */
    public synchronized int[] getDeletedIds() {
        long startTime = System.currentTimeMillis();

        SearchContext context = SearchContextHolder.getContext();
        int indexID = context.getSyntaxRequest().getIndexID();
        int totalCount = DatabaseManager.getInstance().getCountExcluding(indexID, false);
        int count = DatabaseManager.getInstance().getCountExcluding(indexID, true);

        // Reloads when no state is cached for this index or when either of the two counts differs
        // from the pair stored at the last load.
        if (stateByIndex == null
                || stateByIndex.get(indexID) == null
                || stateByIndex.get(indexID).first != totalCount
                || stateByIndex.get(indexID).second != (count)) {
            if (stateByIndex == null || stateByIndex.get(indexID) == null) {
                DmpLog.info("DeleteIDManager", "init deleted docID");
            } else {
                DmpLog.info("DeleteIDManager", "deleted docID number has changed, update deleted docID list now");
            }

            if (deletedIdsCache == null) {
                deletedIdsCache = new SparseArray<>();
            }
            deletedIdsCache.put(indexID, DatabaseManager.getInstance().getIdsByFlag(indexID, false));

            if (stateByIndex == null) {
                stateByIndex = new SparseArray<>();
            }
            stateByIndex.put(indexID, new Pair<>(totalCount, count));
        }
        long endTime = System.currentTimeMillis();
        DmpLog.info("DeleteIDManager", "deleted docID number is " + stateByIndex + ",load cost:"
                + (endTime - startTime));
        // Records getCountExcluding(indexID, false) on the context even when the cached IDs were
        // reused.
        context.setInvalidDocNum(totalCount);
        return deletedIdsCache.get(indexID);
    }

    public synchronized int[] getDeletedIdsAndRefresh(int indexID) {
        loadDeletedIds(indexID);
        int[] ids = deletedIdsByIndex.get(indexID);
        // The loaded IDs are also handed to the context through setRecallTypes.
        SearchContextHolder.getContext().setRecallTypes(ids);
        return ids;
    }

    public synchronized int[] loadDeletedIds(int indexID) {
        long startTime = System.currentTimeMillis();
        Integer count = deletedCounts.get(indexID);
        // -1 stands for an index with no cached load yet.
        int deletedCount = (count != null) ? count : -1;
        int realCount = DatabaseManager.getInstance().getCountExcluding(indexID, false);
        if (deletedCount != realCount) {
            if (deletedCount == -1) {
                DmpLog.info("DeleteIDManager", "init deleted docID");
            } else {
                DmpLog.info("DeleteIDManager", "deleted docID number has changed, update deleted docID list now");
            }
            int[] loadedIds = DatabaseManager.getInstance().getIdsByFlag(indexID, false);
            deletedIdsByIndex.set(indexID, loadedIds);
            // The stored count is the number of IDs loaded, compared next time with
            // getCountExcluding(indexID, false); a null result is stored as 0.
            deletedCounts.set(indexID, loadedIds != null ? loadedIds.length : 0);
        }
        long endTime = System.currentTimeMillis();
        DmpLog.info("DeleteIDManager", "deleted docID number is " + deletedCounts + ",load cost:"
                + (endTime - startTime));
        return deletedIdsByIndex.get(indexID);
    }
}

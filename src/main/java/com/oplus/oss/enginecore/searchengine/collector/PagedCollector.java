/*
 * Keeps every added doc in a priority queue ordered by the given sorters, then reads one page out
 * by polling in order. Offset is (pageNum - 1) * pageSize, and getResults drops that many polled
 * docs before collecting up to capacity docs. Polling empties the queue, so results can be read
 * only once.
 */
package com.oplus.oss.enginecore.searchengine.collector;

import com.oplus.oss.enginecore.searchengine.explainvalue.PageCache;
import com.oplus.oss.enginecore.searchengine.sorter.ISorter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

/**
 * @ClassName: PagedCollector
 */
public class PagedCollector implements Collector {
    public PriorityQueue<CombineDocInfo> queue;
    public int capacity;
    public int pageNum;
    public int pageSize;
    public int addedCount;
    public List<ISorter> sorters;
    public Comparator<CombineDocInfo> comparator;
    public boolean useTieBreak = true;

    public PagedCollector(int pageSize, int pageNum, List<ISorter> sorters) {
        this(pageSize, pageSize, pageNum, sorters);
    }

    public PagedCollector(int pageSize, int pageNum, List<ISorter> sorters, boolean useTieBreak) {
        this(pageSize, pageSize, pageNum, sorters);
        this.useTieBreak = useTieBreak;
    }

    public PagedCollector(int minCapacity, int pageSize, int pageNum, List<ISorter> sorters) {
        // Capacity is the largest of pageSize, minCapacity and PageCache's maximum cache size; it
        // sets the queue's starting size and caps the returned docs, but does not limit add.
        capacity = Math.max(pageSize,
                Math.max(minCapacity, PageCache.getMaxCacheSize()));
        if (pageNum <= 0 || pageSize <= 0) {
            throw new IllegalArgumentException("pageSize must > 0 and pageNum must > 0; "
                    + "current pageNum = "+pageNum+"; pageSize = "+pageSize);
        }
        this.pageNum = pageNum;
        this.pageSize = pageSize;
        this.sorters = sorters;
        comparator = (b1, b2) -> {
            return compareDocInfos(b1, b2);
        };
        queue = new PriorityQueue<>(capacity, comparator);
        addedCount = 0;
    }

    /**
     * Each sorter's comparator is applied with its arguments swapped, so the queue head is the doc
     * a sorter ranks highest, and the first non-zero result wins. With useTieBreak, full ties go
     * to the lower docId first (of docIds 3 and 7, doc 3 is polled first); without it, they stay
     * in arbitrary queue order.
     */
    private int compareDocInfos(CombineDocInfo b1, CombineDocInfo b2) {
        if(sorters != null) {
            for (int i = 0; i < sorters.size(); i++) {
                ISorter sorter = sorters.get(i);
                Comparator<CombineDocInfo> comparator = sorter.getComparator();
                if(comparator != null) {
                    int compare = comparator.compare(b2, b1);
                    if(compare != 0) return compare;
                }
            }
        }
        if (!useTieBreak) return 0;
        return Integer.compare(b1.getDocId(), b2.getDocId());
    }

    @Override
    public void add(CombineDocInfo b) {
        addedCount++;
        queue.add(b);
    }

    @Override
    public int getOffset() {
        // Example: pageNum 3 with pageSize 20 gives offset 40.
        return (pageNum - 1) * pageSize;
    }

    @Override
    public int getCount() {
        return addedCount;
    }

    @Override
    public List<CombineDocInfo> getResults() {
        List<CombineDocInfo> result = new ArrayList<>(capacity);
        int offset = getOffset();
        int index = 0;
        // Stops once capacity docs are returned; docs skipped before offset do not count, so
        // offset 40 skips polls 0 to 39.
        while(!queue.isEmpty() && result.size() < capacity) {
            CombineDocInfo doc = queue.poll();
            if (index >= offset) {
                result.add(doc);
            }
            index++;
        }
        return result;
    }
}

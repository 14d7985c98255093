/*
 * Keeps a bounded top set of docs: the queue holds at most capacity docs with the least-comparing
 * one at its head, and a new doc replaces the head only when it compares greater. An optional
 * threshold drops any doc that compares greater than it before the queue is touched. getResults
 * drains the queue and reverses it, so the greatest doc comes first; offset is stored and reported
 * but not applied here.
 */
package com.oplus.oss.enginecore.searchengine.collector;

import com.oplus.oss.enginecore.searchengine.sorter.ISorter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

/**
 * 按排序器保留排序后的前capacity条结果
 */
public class SortedCollector implements Collector {
    public PriorityQueue<CombineDocInfo> queue;
    public final int offset;
    public int capacity;
    public List<ISorter> sorters;
    public CombineDocInfo threshold;
    public Comparator<CombineDocInfo> comparator;
    public int addedCount;
    public SortedCollector(int capacity,
                           List<ISorter> sorters,
                           CombineDocInfo threshold,
                           int offset) {
        this.capacity = capacity;
        this.threshold = threshold;
        this.sorters = sorters;
        this.offset = offset;
        this.addedCount = 0;
        comparator = (b, b1) -> {
            //取出所有的sorter进行排序
            return compareDocInfos(b, b1);
        };
        // A capacity below 1 makes the PriorityQueue constructor throw IllegalArgumentException.
        queue = new PriorityQueue<>(capacity, comparator);
    }

    @Override
    public void add(CombineDocInfo b) {
        // Counts every call, including docs then dropped by the threshold or by a full queue.
        ++addedCount;
        //比阈值还靠后的直接丢弃
        if(threshold != null &&
                comparator.compare(b, threshold) > 0)
            return;
        //初始化直接放入
        if(queue.size() < capacity)
        {
            queue.add(b);
        }
        //否则比较和最小值
        else
        {
            CombineDocInfo lb = queue.peek();
            if(lb == null) return;
            //如果当前的比队首更优
            if(comparator.compare(b, lb) > 0)
            {
                queue.poll();
                queue.add(b);
            }
        }
    }

    @Override
    public int getOffset()
    {
        return offset;
    }

    @Override
    public int getCount() {
        return addedCount;
    }

    @Override
    public List<CombineDocInfo> getResults()
    {
        List<CombineDocInfo> result = new ArrayList<>(queue.size());
        while(!queue.isEmpty())
        {
            CombineDocInfo doc = queue.poll();
            result.add(doc);
        }
        //队列从小到大弹出，这里反转为从大到小
        Collections.reverse(result);
        return result;
    }
    /**
     * 按指定sorter逐层比较两条doc记录，比较结果不为0时直接返回
     * 都相等时按docId降序比较
     */
    public final int compareDocInfos(CombineDocInfo lb, CombineDocInfo b)
    {
        if(sorters != null) {
            final int size = sorters.size();
            for(int i = 0; i < size; ++i) {
                ISorter sorter = sorters.get(i);
                Comparator<CombineDocInfo> comparator = sorter.getComparator();
                if(comparator != null) {
                    int compare = comparator.compare(lb, b);
                    if(compare != 0) return compare;
                }
            }
        }

        if (lb.getDocId() != b.getDocId()){
            // Ties fall back to docId in reverse: for docIds 3 and 7, compare(doc3, doc7) is 1, so
            // doc3 counts as greater and is listed first.
            return Integer.compare(b.getDocId(), lb.getDocId());
        }
        return 0;
    }
}

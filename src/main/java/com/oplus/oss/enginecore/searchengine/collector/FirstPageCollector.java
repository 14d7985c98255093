/*
 * Collects the first page with a page size of 1000, so offset is 0, and getResults drains every
 * queued doc in comparator order without PagedCollector's capacity limit; like its parent, it
 * empties the queue.
 */
package com.oplus.oss.enginecore.searchengine.collector;

import com.oplus.oss.enginecore.searchengine.sorter.ISorter;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: FirstPageCollector
 */
public class FirstPageCollector extends PagedCollector {
    public FirstPageCollector(List<ISorter> sorters) {
        super(1000, 1, sorters);
    }

    @Override
    public int getOffset() {
        return 0;
    }

    @Override
    public List<CombineDocInfo> getResults() {
        List<CombineDocInfo> result = new ArrayList<>(1000);
        while (!queue.isEmpty()) {
            CombineDocInfo doc = queue.poll();
            result.add(doc);
        }
        return result;
    }
}

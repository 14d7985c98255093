/*
 * Orders documents by ascending score and ignores both constructor arguments; each getComparator
 * call builds a new comparator.
 */
package com.oplus.oss.enginecore.searchengine.sorter;

import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo;

import java.util.Comparator;

public class FinalScoreSorter implements ISorter {
    public FinalScoreSorter(String field, String order) {
        // 这里的field和order都没有用到
    }

    @Override
    public Comparator<CombineDocInfo> getComparator() {
        return Comparator.comparingDouble(doc -> doc.getScore());
    }
}

/*
 * Groups documents by the recall stage their field flags match and keeps one sub-sorter per stage,
 * keyed by the stage's integer mask in a TreeMap so they stay in ascending key order. The main
 * sorter is cast to RecallTypeSorter, so it must be one.
 */
package com.oplus.oss.enginecore.searchengine.sorter;

import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class RecallTypeGroupSorter extends BaseGroupSorter {
    private static final String TAG = "RecallTypeGroupSorter";

    private TreeMap<Integer, ISorter> mSubSorterMap;

    public RecallTypeGroupSorter(String fieldName, String type) {
        super(fieldName, type);
        parseSubSorter(this.mSorterParam);
    }

    @Override
    public ISorter getSubSorter(CombineDocInfo docInfo) {
        // A document that matches no stage gets null instead of a sub-sorter.
        Integer stage = ((RecallTypeSorter) mMainSorter).getStage(docInfo.getFieldFlags());
        return stage == null ? null : mSubSorterMap.get(stage);
    }

    @Override
    public List<ISorter> getTotalSubSorters() {
        // Returns an empty list when no sub-sorter was ever saved.
        List<ISorter> result = new ArrayList<>();
        if (mSubSorterMap != null) {
            result.addAll(mSubSorterMap.values());
        }
        return result;
    }

    @Override
    public void saveSubSorter(String param, ISorter subSorter) {
        if (mSubSorterMap == null) {
            mSubSorterMap = new TreeMap<>();
        }
        // A repeated key replaces the earlier sub-sorter; a non-numeric param throws
        // NumberFormatException.
        mSubSorterMap.put(Integer.parseInt(param), subSorter);
    }
}

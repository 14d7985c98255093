/*
 * Groups documents by the relativity level that RelativitySorter computes and keeps one sub-sorter
 * per level in a TreeMap keyed by that level. The main sorter must be a RelativitySorter because
 * getSubSorter casts it.
 */
package com.oplus.oss.enginecore.searchengine.sorter;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class RelativityGroupSorter extends BaseGroupSorter {
    private static final String TAG = "RelativityGroupSorter";
    private TreeMap<Integer, ISorter> mSubSorterMap;

    public RelativityGroupSorter(String fieldName, String type) {
        super(fieldName, type);
        parseSubSorter(this.mSorterParam);
    }

    @Override
    public ISorter getSubSorter(CombineDocInfo docInfo) {
        // Levels are 0, 1 or 2, or Integer.MIN_VALUE when no default recall strategy found the
        // document; a level with no saved sub-sorter yields null.
        Integer level = ((RelativitySorter) mMainSorter).getRelativityLevel(docInfo);
        DmpLog.debug(TAG, "level : " + level);
        return mSubSorterMap.get(level);
    }

    @Override
    public List<ISorter> getTotalSubSorters() {
        // Copies the sub-sorters in ascending level order.
        return new ArrayList<>(mSubSorterMap.values());
    }

    @Override
    public void saveSubSorter(String param, ISorter subSorter) {
        if (mSubSorterMap == null) {
            mSubSorterMap = new TreeMap<>();
        }
        // A repeated level replaces the earlier sub-sorter.
        mSubSorterMap.put(Integer.parseInt(param), subSorter);
    }
}

/*
 * Group sorter whose sub sorters are keyed by text. The main sorter must be a CommonBriefSorter,
 * and the string form of a document's main field value selects the sub sorter that breaks ties
 * among documents with that value. Sub sorters are parsed right after the base constructor and
 * kept in a TreeMap, so getTotalSubSorters lists them in key order.
 */
package com.oplus.oss.enginecore.searchengine.sorter;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CommonBriefGroupSorter extends BaseGroupSorter {
    private static final String TAG = "CommonBriefGroupSorter";

    private TreeMap<String, ISorter> mSubSorterMap;

    public CommonBriefGroupSorter(String param, String type) {
        super(param, type);
        parseSubSorter(mSorterParam);
    }

    @Override
    public ISorter getSubSorter(CombineDocInfo doc) {
        // With any other main sorter no group key can be read, so null is returned and ties stay
        // unbroken.
        if (!(mMainSorter instanceof CommonBriefSorter)) {
            DmpLog.report(TAG, "use CommonBriefGroupSorter, but main sorter is not CommonBriefSorter");
            return null;
        }
        int mainPos = ((CommonBriefSorter) mMainSorter).getPos();
        // For example, a main field value of 3 gives key "3"; a key with no stored sub sorter
        // yields null.
        return mSubSorterMap.get(doc.getObjects()[mainPos].toString());
    }

    @Override
    public List<ISorter> getTotalSubSorters() {
        List<ISorter> iSorters = new ArrayList<>();
        for (Map.Entry<String, ISorter> entry : mSubSorterMap.entrySet()) {
            iSorters.add(entry.getValue());
        }
        return iSorters;
    }

    @Override
    public void saveSubSorter(String key, ISorter sorter) {
        // Created on the first save; saving a duplicate key replaces the earlier sorter.
        if (mSubSorterMap == null) {
            mSubSorterMap = new TreeMap<>();
        }
        mSubSorterMap.put(key, sorter);
    }
}

/*
 * Holds a resource version together with its index versions as strings from JSON. It lazily turns
 * those strings into an integer list sorted in descending order.
 */
package com.oplus.oss.config.oss;

import com.google.gson.annotations.SerializedName;
import com.oplus.oss.common.utils.DmpLog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class IndexVersionMap {

    private static final String TAG = "IndexVersionMap";
    @SerializedName("resourceVersion")
    public int mResourceVersion;
    @SerializedName("indexVersionList")
    public List<String> mIndexVersionStringList;
    private List<Integer> mIndexVersionList;

    /**
     * Built once under the object lock and then cached, so later calls return the same list even
     * after setIndexVersionStringList replaces the strings. For ["3", "10", "7"] it returns [10,
     * 7, 3]. A non-numeric entry makes Integer.parseInt throw out of this call.
     */
    public synchronized List<Integer> getIndexVersionList() {
        if (mIndexVersionList == null) {
            mIndexVersionList = new ArrayList<>();
            for (String indexVersion : mIndexVersionStringList) {
                DmpLog.debug(TAG, "getIndexVersionList:" + Integer.parseInt(indexVersion));
                mIndexVersionList.add(Integer.parseInt(indexVersion));
            }
            mIndexVersionList.sort(new Comparator<Integer>() {
                @Override
                public int compare(Integer o1, Integer o2) {
                    return o2 - o1;
                }
            });
        }
        return mIndexVersionList;
    }

    public List<String> getIndexVersionStringList() {
        return mIndexVersionStringList;
    }

    public int getResourceVersion() {
        return mResourceVersion;
    }

    public void setIndexVersionStringList(List<String> indexVersionList) {
        this.mIndexVersionStringList = indexVersionList;
    }

    public void setResourceVersion(int resourceVersion) {
        this.mResourceVersion = resourceVersion;
    }

    @Override
    public String toString() {
        return "IndexVersionMap{" +
                "mResourceVersion=" + mResourceVersion +
                ", mIndexVersionStringList=" + mIndexVersionStringList +
                ", mIndexVersionList=" + mIndexVersionList +
                '}';
    }

    /**
     * Accepts any content without checking any field.
     */
    public boolean validConfig() {
        return true;
    }

}

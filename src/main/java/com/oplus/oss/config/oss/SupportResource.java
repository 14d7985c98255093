/*
 * Describes one supported resource as mapped by Gson: its id, name, base URI, default resource and
 * index versions, a list of IndexVersionMap entries and a list of search version strings. Two
 * views of the IndexVersionMap list are built lazily on first request and cached: a flat list of
 * resource versions and a SparseArray from resource version to its index versions. Each cache is
 * built only once, so a later setSupportIndexVersionMap call does not change what the getters
 * return.
 */
package com.oplus.oss.config.oss;

import android.util.SparseArray;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class SupportResource {
    @SerializedName(value = "id")
    public int mId;
    @SerializedName(value = "resource")
    public String mResource;
    @SerializedName(value = "baseUri")
    public String mBaseUri;
    @SerializedName(value = "defaultResourceVersion")
    public int mDefaultResourceVersion;
    @SerializedName(value = "defaultIndexVersion")
    public int mDefaultIndexVersion;
    @SerializedName(value = "SupportIndexVersionMap")
    public List<IndexVersionMap> mSupportIndexVersionMap;
    @SerializedName(value = "SupportResourceSearchVersionList")
    public List<String> mSupportResourceSearchVersionList;
    @SerializedName(value = "internalResource")
    public boolean mInternalResource;

    /**
     * Cache filled by getResourceVersionList on its first call; null until then, which toString
     * shows.
     */
    private List<Integer> mResourceVersionList;
    private SparseArray<List<Integer>> mIndexVersionArray;

    public SupportResource() {
    }

    public String getBaseUri() {
        return mBaseUri;
    }

    public int getDefaultIndexVersion() {
        return mDefaultIndexVersion;
    }

    public int getDefaultResourceVersion() {
        return mDefaultResourceVersion;
    }

    public int getId() {
        return mId;
    }

    /**
     * Builds the SparseArray once, keying each entry's index version list by its resource version;
     * when two entries share a resource version, SparseArray.put keeps the later one. Example:
     * entries (3,[1,2]) and (3,[5]) leave key 3 mapped to [5].
     */
    public SparseArray<List<Integer>> getIndexVersionMap() {
        if (mIndexVersionArray == null) {
            mIndexVersionArray = new SparseArray<>();

            for (IndexVersionMap versionMap : mSupportIndexVersionMap) {
                mIndexVersionArray.put(versionMap.getResourceVersion(), versionMap.getIndexVersionList());
            }
        }

        return mIndexVersionArray;
    }

    public boolean getInternalResource() {
        return mInternalResource;
    }

    public String getResource() {
        return mResource;
    }

    /**
     * Keeps every entry's resource version in list order, duplicates included, unlike
     * getIndexVersionMap, which collapses them, so the list and the map can differ in size.
     */
    public List<Integer> getResourceVersionList() {
        if (mResourceVersionList == null) {
            mResourceVersionList = new ArrayList<>();

            for (IndexVersionMap map : mSupportIndexVersionMap) {
                mResourceVersionList.add(map.mResourceVersion);
            }
        }

        return mResourceVersionList;
    }

    public List<IndexVersionMap> getSupportIndexVersionMap() {
        return mSupportIndexVersionMap;
    }

    public List<String> getSupportResourceSearchVersionList() {
        return mSupportResourceSearchVersionList;
    }

    public void setBaseUri(String str) {
        mBaseUri = str;
    }

    public void setDefaultIndexVersion(int defaultIndexVersion) {
        mDefaultIndexVersion = defaultIndexVersion;
    }

    public void setDefaultResourceVersion(int defaultResourceVersion) {
        mDefaultResourceVersion = defaultResourceVersion;
    }

    public void setId(int id) {
        mId = id;
    }

    public void setInternalResource(boolean internalResource) {
        mInternalResource = internalResource;
    }

    public void setResource(String str) {
        mResource = str;
    }

    public void setSupportIndexVersionMap(List<IndexVersionMap> list) {
        mSupportIndexVersionMap = list;
    }

    public void setSupportResourceSearchVersionList(List<String> list) {
        mSupportResourceSearchVersionList = list;
    }

    /**
     * Shows both caches as null until their getters have run; the search version list and the
     * internalResource flag are not printed.
     */
    public String toString() {
        return "SupportResource{mId=" + mId + ", mResource='" + mResource + '\'' + ", mBaseUri='" + mBaseUri + '\'' + ", mDefaultResourceVersion=" + mDefaultResourceVersion + ", mDefaultIndexVersion=" + mDefaultIndexVersion + ", mSupportIndexVersionMap=" + mSupportIndexVersionMap + ", mResourceVersionList=" + mResourceVersionList + ", mIndexVersionArray=" + mIndexVersionArray + '}';
    }

    public boolean validConfig() {
        return true;
    }
}

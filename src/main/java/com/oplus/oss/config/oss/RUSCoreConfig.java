/*
 * Holds the top-level core configuration that Gson maps from JSON keys such as version,
 * dmpDisabled, allowProducts, blockProducts, blockLists and resourceRusList onto public fields.
 * Getters return the live field objects and setters swap in whole new lists, so callers that edit
 * a returned list change the shared one. The aiSearch and variantConfig sections stay null unless
 * the JSON supplies them.
 */
package com.oplus.oss.config.oss;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class RUSCoreConfig {
    private static final String TAG = "RUSCoreConfig";
    @SerializedName(value = "version")
    public int mVersion = 0;
    @SerializedName(value = "dmpDisabled")
    public boolean mDmpDisabled = false;

    /**
     * Because the class has a no-arg constructor, Gson keeps these empty lists when a key is
     * missing, so the getters return an empty list rather than null unless the JSON holds an
     * explicit null.
     */
    @SerializedName(value = "allowProducts")
    public List<String> mAllowProducts = new ArrayList<>();
    @SerializedName(value = "blockProducts")
    public List<String> mBlockProducts = new ArrayList<>();
    @SerializedName(value = "blockLists")
    public List<BlockList> mBlockLists = new ArrayList<>();
    @SerializedName(value = "rebuildResources")
    @Deprecated
    public List<String> mRebuildResources = new ArrayList<>();
    @SerializedName(value = "resourceRusList")
    public List<ResourceRus> mResourceRusList = new ArrayList<>();

    @SerializedName(value = "aiSearch")
    public AiSearch mAiSearch;

    @SerializedName(value = "variantConfig")
    public VariantConfig mVariantConfig;

    public RUSCoreConfig() {
    }

    /**
     * Returns null when the JSON has no aiSearch object; there is no matching setter.
     */
    public AiSearch getAiSearchConfig() {
        return mAiSearch;
    }

    public List<String> getAllowProducts() {
        return mAllowProducts;
    }

    public List<BlockList> getBlockLists() {
        return mBlockLists;
    }

    public List<String> getBlockProducts() {
        return mBlockProducts;
    }

    public List<String> getRebuildResources() {
        return mRebuildResources;
    }

    public List<ResourceRus> getResourceRusList() {
        return mResourceRusList;
    }

    public int getVersion() {
        return mVersion;
    }

    public boolean isDmpDisabled() {
        return mDmpDisabled;
    }

    public void setAllowProducts(List<String> list) {
        mAllowProducts = list;
    }

    public void setBlockLists(List<BlockList> list) {
        mBlockLists = list;
    }

    public void setBlockProducts(List<String> list) {
        mBlockProducts = list;
    }

    public void setDmpDisabled(boolean dmpDisabled) {
        mDmpDisabled = dmpDisabled;
    }

    public void setRebuildResources(List<String> list) {
        mRebuildResources = list;
    }

    public void setResourceRusList(List<ResourceRus> list) {
        mResourceRusList = list;
    }

    public void setVersion(int version) {
        mVersion = version;
    }

    /**
     * Leaves out aiSearch and variantConfig, and prints the rebuildResources list under the label
     * mRebuildIndexes.
     */
    public String toString() {
        return "RUSCoreConfig{version:" + mVersion + ", mDmpDisabled:" + mDmpDisabled + ", " +
                "mAllowProducts:" + mAllowProducts + ", " + "mBlockProducts:" + mBlockProducts + ", " +
                "mBlockLists:" + mBlockLists + ", " + "mRebuildIndexes:" + mRebuildResources + ", " +
                "mResourceRusList:" + mResourceRusList + "}";
    }
}

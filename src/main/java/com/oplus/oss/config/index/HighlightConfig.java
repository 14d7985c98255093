/*
 * Holds highlight settings from JSON: whether to store highlights, a store count, and the document
 * endings that highlighting applies to. allowedSuffix holds the only logic here, and it follows
 * the same rules as the suffix check in DocFilterConfig.
 */
package com.oplus.oss.config.index;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.apache.poi.util.StringUtil;

public class HighlightConfig {
    private static final String TAG = "HighlightConfig";

    @SerializedName("store")
    private boolean mStore;

    @SerializedName("storeNum")
    private int mStoreNum;

    @SerializedName("docSuffix")
    private List<String> mDocSuffix;

    /**
     * Empty input is always rejected. With no list configured every non-empty name passes;
     * otherwise the name must end with an entry, ignoring case, for example "notes.TXT" with the
     * entry "txt".
     */
    public boolean allowedSuffix(String suffix) {
        if (TextUtils.isEmpty(suffix)) {
            return false;
        }
        if (mDocSuffix == null || mDocSuffix.isEmpty()) {
            return true;
        }
        for (String s : mDocSuffix) {
            if (StringUtil.endsWithIgnoreCase(suffix, s)) {
                return true;
            }
        }
        return false;
    }

    public List<String> getDocSuffix() {
        return mDocSuffix;
    }

    public boolean getStore(){
        return mStore;
    }

    public int getStoreNum(){
        return mStoreNum;
    }

    public void setDocSuffix(List<String> docSuffix){
        mDocSuffix = docSuffix;
    }

    public void setStore(boolean store){
        mStore = store;
    }

    public void setStoreNum(int storeNum){
        mStoreNum = storeNum;
    }

    @Override
    public String toString() {
        return "HighlightConfig{"
                + "mStore="
                + mStore
                + ", mStoreNum="
                + mStoreNum
                + ", mDocSuffix="
                + mDocSuffix
                + "}";
    }
}

/*
 * Describes one file source from JSON: a name, a numeric value, a list of path prefixes, and flags
 * for default, brand replacement and coexistence. match tells whether a path starts with any of
 * the prefixes, ignoring case. When brand replacement is on, replaceBrand rewrites the prefixes
 * for the device brand. It runs only from setPath and setReplaceBrand, because Gson fills the
 * fields directly without calling the setters.
 */
package com.oplus.oss.config.index;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.oplus.oss.common.utils.BrandUtils;

import java.util.List;

import org.apache.poi.util.StringUtil;

public class FileSourceConfig {
    @SerializedName("name")
    private String mName;

    @SerializedName("value")
    private int mValue;

    @SerializedName("path")
    private List<String> mPath;

    @SerializedName("default")
    private boolean mDefault;

    @SerializedName("replaceBrand")
    private boolean mReplaceBrand;

    @SerializedName("coexist")
    private boolean mCoexist;

    /**
     * Replaces each occurrence of a fixed brand token in every prefix with BrandUtils.getBrand(),
     * and does nothing when that brand equals the token. The list is changed in place through set,
     * so it must be mutable.
     */
    private void replaceBrand() {
        if (mReplaceBrand && mPath != null) {
            String brand = BrandUtils.getBrand();
            if ("OPPO".equals(brand)) {
                return;
            }
            for (int i = 0; i < mPath.size(); i++) {
                String path = mPath.get(i);
                mPath.set(i, path.replace("OPPO", brand));
            }
        }
    }

    public boolean getCoexist() {
        return mCoexist;
    }

    public boolean getDefault(){
        return mDefault;
    }

    public String getName(){
        return mName;
    }

    public List<String> getPath(){
        return mPath;
    }

    public boolean getReplaceBrand(){
        return mReplaceBrand;
    }

    public int getValue(){
        return mValue;
    }

    /**
     * Prefix match that ignores case; an empty path, or a missing prefix list, never matches.
     */
    public boolean match(String path) {
        if (TextUtils.isEmpty(path) || mPath == null) {
            return false;
        }
        for (String src : mPath) {
            if (StringUtil.startsWithIgnoreCase(path, src)) {
                return true;
            }
        }
        return false;
    }

    public void setCoexist(boolean coexist) {
        mCoexist = coexist;
    }

    public void setDefault(boolean isDefault){
        mDefault = isDefault;
    }

    public void setName(String name){
        mName = name;
    }

    public void setPath(List<String> path){
        mPath = path;
        // The rewrite runs after the new list is stored, so it applies only if mReplaceBrand is
        // already true.
        replaceBrand();
    }

    public void setReplaceBrand(boolean replace){
        mReplaceBrand = replace;
        // Calling this with true after setPath rewrites the stored prefixes at that point.
        replaceBrand();
    }

    public void setValue(int value){
        mValue = value;
    }
    
    @Override
    public String toString() {
        return "FileSourceConfig{"
                + "mName="
                + mName
                + ", mValue="
                + mValue
                + ", mPath="
                + mPath
                + ", mDefault="
                + mDefault
                + ", mReplaceBrand="
                + mReplaceBrand
                + ", mCoexist="
                + mCoexist
                + "}";
    }
}

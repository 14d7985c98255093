/*
 * Describes one file type from JSON: a name and numeric value, the file-name endings and numeric
 * type ids that belong to it, a format id and a default flag. One match overload tests a name
 * ending and the other a type id against these lists, and matchFolderType compares an id with the
 * format. setType converts a list of numeric strings into the int array that match(int) reads.
 */
package com.oplus.oss.config.index;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.List;

import org.apache.poi.util.StringUtil;

public class FileTypeConfig {
    @SerializedName("name")
    private String mName;

    @SerializedName("value")
    private int mValue;

    @SerializedName("suffix")
    private List<String> mSuffix;

    @SerializedName("type")
    private int[] mType;

    @SerializedName("default")
    private boolean mDefault;

    @SerializedName("format")
    private int mFormat;

    /**
     * True when the argument ends with any listed suffix, ignoring case, for example "photo.JPG"
     * with the entry "jpg"; empty input or a missing list gives false.
     */
    public boolean match(String suffix) {
        if (TextUtils.isEmpty(suffix) || mSuffix == null) {
            return false;
        }
        for (String src : mSuffix) {
            if (StringUtil.endsWithIgnoreCase(suffix, src)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Exact match against the parsed type ids; a missing array matches nothing.
     */
    public boolean match(int type) {
        if (mType == null) {
            return false;
        }
        for (int st : mType) {
            if (type == st) {
                return true;
            }
        }
        return false;
    }

    public boolean getDefault() {
        return mDefault;
    }

    public int getFormat() {
        return mFormat;
    }

    public String getName() {
        return mName;
    }

    public List<String> getSuffix() {
        return mSuffix;
    }

    public List<String> getType() {
        throw new UnsupportedOperationException();
    }

    public int getValue() {
        return mValue;
    }

    /**
     * Compares the id against mFormat, not against the type id array.
     */
    public boolean matchFolderType(int type) {
        return type == mFormat;
    }

    public void setDefault(boolean isDefault) {
        mDefault = isDefault;
    }

    public void setFormat(int format) {
        mFormat = format;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setSuffix(List<String> suffix) {
        mSuffix = suffix;
    }

    /**
     * Each entry must parse as an int, or NumberFormatException is thrown; a null list throws
     * NullPointerException at size().
     */
    public void setType(List<String> type) {
        mType = new int[type.size()];
        for (int i = 0; i < type.size(); i++) {
            mType[i] = Integer.parseInt(type.get(i));
        }
    }

    public void setValue(int value) {
        mValue = value;
    }

    @Override
    public String toString() {
        return "FileTypeConfig{"
                + "mName="
                + mName
                + ", mValue="
                + mValue
                + ", mSuffix="
                + mSuffix
                + ", mType="
                + Arrays.toString(mType)
                + ", mDefault="
                + mDefault
                + ", mFormat"
                + mFormat
                + "}";
    }
}

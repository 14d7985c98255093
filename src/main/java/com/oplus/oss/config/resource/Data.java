/*
 * Describes one field of a URI content, with its name, type string and numeric id; @Keep stops
 * code shrinking from removing or renaming the class.
 */
package com.oplus.oss.config.resource;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class Data {
    @SerializedName(value = "field")
    private String mField;
    @SerializedName(value = "type")
    private String mType;
    /**
     * UriContent keys its source and dest SparseArrays by this id, so repeated ids collapse to one
     * entry.
     */
    @SerializedName(value = "id")
    private int mId;

    public Data() {
    }

    public String getField() {
        return mField;
    }

    public int getId() {
        return mId;
    }

    public String getType() {
        return mType;
    }

    public void setField(String str) {
        mField = str;
    }

    public void setId(int id) {
        mId = id;
    }

    public void setType(String str) {
        mType = str;
    }

    public String toString() {
        return "Data{mField='" + mField + '\'' + ", mType='" + mType + '\'' + ", mId=" + mId + '}';
    }
}

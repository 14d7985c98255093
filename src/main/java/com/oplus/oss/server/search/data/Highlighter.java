/*
 * Describes a highlighter by name, target field and a params string, mapped to the JSON keys name,
 * field and params.
 */
package com.oplus.oss.server.search.data;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class Highlighter {
    @SerializedName("name")
    private String mName;
    @SerializedName("field")
    private String mField;
    @SerializedName("params")
    private String mParams;

    public Highlighter() {

    }

    public Highlighter(String name, String field) {
        mName = name;
        mField = field;
    }

    public Highlighter(String name, String field, String params) {
        mName = name;
        mField = field;
        mParams = params;
    }

    public String getField() {
        return mField;
    }

    public String getName() {
        return mName;
    }

    public String getParams() {
        return mParams;
    }

    /**
     * The setters return this so calls can be chained, as in setName(...).setField(...).
     */
    public Highlighter setField(String field) {
        mField = field;
        return this;
    }

    public Highlighter setName(String name) {
        mName = name;
        return this;
    }

    public Highlighter setParams(String params) {
        mParams = params;
        return this;
    }
}

/*
 * Carries a JSON-mapped name, a params string and a field name, with plain getters and setters and
 * no checks.
 */
package com.oplus.oss.server.search.data;

import com.google.gson.annotations.SerializedName;

public class FieldParams {

    @SerializedName("name")
    private String name;
    @SerializedName("params")
    private String params;
    @SerializedName("fieldName")
    private String fieldName;

    public String getFieldName() {
        return fieldName;
    }

    public String getName() {
        return name;
    }

    public String getParams() {
        return params;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParams(String params) {
        this.params = params;
    }
}

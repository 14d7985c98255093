/*
 * Holds a JSON-mapped filter: its name, one param string and a useBeforeFilter flag.
 */
package com.oplus.oss.server.search.data;

import com.google.gson.annotations.SerializedName;

public class FilterConfig {
    @SerializedName("name")
    private String name;
    @SerializedName("param")
    private String param;
    /**
     * The JSON key for the parameter is the singular "param", and the flag stays false unless it
     * is set.
     */
    @SerializedName("useBeforeFilter")
    private boolean useBeforeFilter = false;

    public String getName() {
        return name;
    }

    public String getParam() {
        return param;
    }

    public boolean isUseBeforeFilter() {
        return useBeforeFilter;
    }
}

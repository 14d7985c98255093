/*
 * Records one recall strategy's name, params and priority for JSON mapping. equals is not
 * overridden, so the sorters' indexOf lookups match only the same instance.
 */
package com.oplus.oss.server.search.data;

import com.google.gson.annotations.SerializedName;

public class RecallStrategyConfig {
    @SerializedName("name")
    private String name;
    @SerializedName("params")
    private String params;
    @SerializedName("priority")
    private int priority;

    public RecallStrategyConfig(String name, String params, int priority) {
        this.name = name;
        this.params = params;
        this.priority = priority;
    }

    public String getName() {
        return name;
    }

    public String getParams() {
        return params;
    }

}

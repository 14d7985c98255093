/*
 * Lists the plugin types a request can name, each mapped from a JSON string such as
 * "DefaultSearchPlugin".
 */
package com.oplus.oss.server.search.data;

import com.google.gson.annotations.SerializedName;

public enum SearchPlugin {
    @SerializedName("DefaultSearchPlugin")
    DEFAULT_SEARCH_PLUGIN,
    @SerializedName("FullSearchPlugin")
    FULL_SEARCH_PLUGIN,
    @SerializedName("VectorSearchPlugin")
    VECTOR_SEARCH_PLUGIN;

    /**
     * Returns a new array of all three values, in declaration order, on every call.
     */
    public static SearchPlugin[] allPlugins() {
        return new SearchPlugin[]{
                DEFAULT_SEARCH_PLUGIN,
                FULL_SEARCH_PLUGIN,
                VECTOR_SEARCH_PLUGIN
        };
    }
}

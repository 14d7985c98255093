/*
 * Holds a combiner choice mapped from JSON keys name and params, and turns its name into a
 * Combiner for a search context.
 */
package com.oplus.oss.server.search.data;

import com.google.gson.annotations.SerializedName;

import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.combine.Combiner;
import com.oplus.oss.enginecore.searchengine.combine.DefaultCombiner;
import com.oplus.oss.enginecore.searchengine.combine.SettingsCombiner;

public class CombinerConfig {
    @SerializedName(value = "name")
    String name;
    @SerializedName(value = "params")
    String params;

    public CombinerConfig(String name, String params) {
        this.name = name;
        this.params = params;
    }

    public static Combiner createCombiner(CombinerConfig combinerConfig, SearchContext searchContext) {
        // The match is exact and case-sensitive: only "SettingsCombiner" yields a
        // SettingsCombiner, and every other name yields a DefaultCombiner. The config and its name
        // are dereferenced directly, so both must be non-null.
        if (combinerConfig.name.equals("SettingsCombiner")) {
            return new SettingsCombiner(searchContext);
        } else {
            //默认使用defaultcombiner
            return new DefaultCombiner();
        }
    }
}

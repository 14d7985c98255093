/*
 * Encodes a relativity sort with per-key sub-sorters as JSON in the field, under the keys
 * mainSorter and subSorters, with the Integer keys passed through as given.
 */
package com.oplus.oss.server.search.data;

import com.oplus.oss.common.GsonHelper;

import java.util.HashMap;
import java.util.Map;

public class RelativityGroupSorter extends SorterConfig {
    public RelativityGroupSorter(RelativitySorter mainSorter, Map<Integer, SorterConfig> subSorters) {
        super("RelativityGroupSorter");
        // Null or empty sub-sorters throw IllegalArgumentException.
        if (subSorters == null || subSorters.isEmpty()) throw new IllegalArgumentException();

        Map<String, Object> params = new HashMap<>();
        params.put("mainSorter", mainSorter);
        params.put("subSorters", subSorters);
        setField(GsonHelper.toJson(params));
    }
}

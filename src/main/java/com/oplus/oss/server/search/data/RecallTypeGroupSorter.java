/*
 * Encodes a sort grouped by recall type as JSON in the field. The JSON holds a main
 * RecallTypeSorter plus sub-sorters keyed by a bitmask of each group's strategy positions.
 */
package com.oplus.oss.server.search.data;

import com.oplus.oss.common.GsonHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class RecallTypeGroupSorter extends SorterConfig {
    public RecallTypeGroupSorter(List<RecallStrategyConfig> strategies,
                                 RecallTypeSorter mainSorter,
                                 Map<List<RecallStrategyConfig>, SorterConfig> subSorters) {
        super("RecallTypeGroupSorter");
        // Null or empty sub-sorters throw IllegalArgumentException before anything is set.
        if (subSorters == null || subSorters.isEmpty()) throw new IllegalArgumentException();

        Map<String, SorterConfig> tmp = new HashMap<>();
        for (Map.Entry<List<RecallStrategyConfig>, SorterConfig> entry : subSorters.entrySet()) {
            List<RecallStrategyConfig> group = entry.getKey();
            SorterConfig subSorter = entry.getValue();
            // Each member's list index sets one bit. With strategies [A, B, C], group [B, C] gives
            // 2|4 = 6 and the key "6". Groups with the same members in any order produce the same
            // key, and the entry visited later replaces the earlier one.
            int oid = 0;
            for (Integer index : group.stream().map(strategies::indexOf).collect(Collectors.toList())) {
                oid = oid | (1 << index);
            }
            tmp.put(String.valueOf(oid), subSorter);
        }
        // The field becomes a JSON object with the keys mainSorter and subSorters.
        Map<String, Object> params = new HashMap<>();
        params.put("mainSorter", mainSorter);
        params.put("subSorters", tmp);
        setField(GsonHelper.toJson(params));
    }
}

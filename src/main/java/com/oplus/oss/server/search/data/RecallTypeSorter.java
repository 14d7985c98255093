/*
 * Names a recall-type sort whose field lists one strategy bitmask per group, comma-separated and
 * in group order.
 */
package com.oplus.oss.server.search.data;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.util.Strings;

public class RecallTypeSorter extends SorterConfig {

    public RecallTypeSorter(List<RecallStrategyConfig> strategies, List<List<RecallStrategyConfig>> groups) {
        super("RecallTypeSorter");
        // Null or empty groups throw IllegalArgumentException.
        if (groups == null || groups.isEmpty()) throw new IllegalArgumentException();
        setField(Strings.join(groups.stream()
                .map(group -> {
                    // With strategies [A, B, C] and groups [[A, C], [B]], the masks are 1|4 = 5
                    // and 2, giving the field "5,2". A null or empty group contributes 0.
                    int oid = 0;
                    if (group == null || group.isEmpty()) {
                        return 0;
                    }
                    for (Integer index : group.stream().map(strategies::indexOf).collect(Collectors.toList())) {
                        oid = oid | (1 << index);
                    }
                    return oid;
                }).collect(Collectors.toList()), ','));
    }
}

/*
 * Names a score sorter whose field is the index of the primary strategy in the list. For example,
 * the second strategy gives "1", and a strategy not in the list gives "-1".
 */
package com.oplus.oss.server.search.data;

import java.util.List;

public class RecallStrategyScoreSorter extends SorterConfig {

    public RecallStrategyScoreSorter(List<RecallStrategyConfig> strategies, RecallStrategyConfig primarySortStrategy) {
        super("RecallStrategyScoreSorter");
        setField(String.valueOf(strategies.indexOf(primarySortStrategy)));
    }
}

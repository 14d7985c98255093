/*
 * Runnable that adds one call's text length and three cost figures to a persisted
 * per-length-bucket total. run() picks a bucket from the length, loads that bucket's map through
 * PccStatistic.loadMap, adds the values, and writes the map back with saveMap. Each bucket keeps a
 * call count and running sums, so averages can be derived from the reported totals.
 */
package com.oplus.omes.pcc.ssdk.statistic;

import android.util.Log;

import java.util.HashMap;

public final class FuncCostRecordTask implements Runnable {
    public final PccStatistic owner;
    public final int length;
    public final long wordCost;
    public final long ruleCost;
    public final long pluginCost;

    public FuncCostRecordTask(PccStatistic owner, int length, long wordCost, long ruleCost, long pluginCost) {
        this.owner = owner;
        this.length = length;
        this.wordCost = wordCost;
        this.ruleCost = ruleCost;
        this.pluginCost = pluginCost;
    }

    @Override
    public final void run() {
        // Lengths outside 0 to 100000 are logged and dropped without touching any bucket.
        if (length > 100000 || length < 0) {
            Log.e("", "textLength error:" + length);
            return;
        }

        // Bucket by text length: 1 (<100), 2 (<1000), 3 (<10000), then one bucket per 10000 chars
        int index = 0;
        if (100 <= length && length < 1000) {
            index = 2;
        } else if (length < 100) {
            index = 1;
        } else if (1000 <= length && length < 10000) {
            index = 3;
        }

        // This overrides the earlier branches for long texts: 25000 gives 3 + 2 = 5, so the data
        // goes under key funcCost5, and 100000 gives 13.
        if (10000 <= length) {
            index = 3 + length / 10000;
        }

        try {
            String key = "funcCost" + index;
            HashMap<String, Long> map = owner.loadMap(key);
            // An empty map means no record since the last reset, so the first call seeds the sums
            // instead of adding to them.
            if (map.isEmpty()) {
                map.put("count", 1L);
                map.put("length", Long.valueOf(length));
                map.put("wordCost", wordCost);
                map.put("ruleCost", ruleCost);
                map.put("pluginCost", pluginCost);
            } else {
                // Absent entries count as 0, so a partly filled map still accumulates instead of
                // failing on a null unbox.
                long count = map.get("count") == null ? 0L : (Long) map.get("count");
                long len = map.get("length") == null ? 0L : (Long) map.get("length");
                long word = map.get("wordCost") == null ? 0L : (Long) map.get("wordCost");
                long rule = map.get("ruleCost") == null ? 0L : (Long) map.get("ruleCost");
                long plugin = map.get("pluginCost") == null ? 0L : (Long) map.get("pluginCost");
                map.put("count", count + 1L);
                map.put("length", len + length);
                map.put("wordCost", word + wordCost);
                map.put("ruleCost", rule + ruleCost);
                map.put("pluginCost", plugin + pluginCost);
            }

            owner.saveMap(key, map);
        } catch (Exception e) {
            // Any failure while loading or saving is only logged, and the sample is lost.
            Log.e("", e.getMessage());
        }
    }
}

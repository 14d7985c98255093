/*
 * Appends a single % so LIKE matches values starting with the keyword.
 */
package com.oplus.oss.enginecore.searchengine.recallstrategy;

public class PrefixPatternFormatter implements LikePatternFormatter {
    @Override
    public String formatPattern(String keyword) {
        return keyword + "%";
    }
}

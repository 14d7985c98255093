/*
 * Wraps the keyword in % on both sides, so LIKE matches it anywhere.
 */
package com.oplus.oss.enginecore.searchengine.recallstrategy;

public class ContainsPatternFormatter implements LikePatternFormatter {
    @Override
    public String formatPattern(String keyword) {
        return "%" + keyword + "%";
    }
}

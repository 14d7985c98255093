/*
 * Turns an already escaped keyword into a LIKE pattern string.
 */
package com.oplus.oss.enginecore.searchengine.recallstrategy;

public interface LikePatternFormatter {
    String formatPattern(String keyword);
}

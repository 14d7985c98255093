/*
 * Builds a LIKE pattern matching values ending with the input.
 */
package com.oplus.oss.enginecore.searchengine.recallstrategy;

public class SuffixPatternBuilder implements LikePatternFormatter {

    @Override
    public String formatPattern(String input) {
        return "%" + input;
    }
}

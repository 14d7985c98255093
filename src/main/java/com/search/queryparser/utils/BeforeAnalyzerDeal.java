package com.search.queryparser.utils;

import java.util.regex.Pattern;

/**
 * Rewrites the text before it is analyzed.
 */
public class BeforeAnalyzerDeal {
    /**
     * An English word of three or more letters followed by a plural "s" or "'s" (not "ss").
     */
    private static final Pattern PLURAL_S = Pattern.compile("(?<![A-Za-z])([A-Za-z]{2,}[A-Za-z&&[^sS]])'?[sS](?![A-Za-z])");

    /**
     * Drops the plural "s" of English words, so "photos" and "photo" give the same terms.
     */
    public static String removeSAndCorrectWords(String text) {
        if (text == null) {
            return null;
        }
        return PLURAL_S.matcher(text).replaceAll("$1");
    }
}

package com.search.queryparser.utils;

/**
 * Character-class checks on query words.
 */
public class ASCUtil {

    /**
     * True when every character of the word is ASCII, i.e. the word is English.
     */
    public static boolean isAscCode(String word) {
        if (word == null || word.isEmpty()) {
            return false;
        }
        for (int i = 0; i < word.length(); i++) {
            if (word.charAt(i) > 127) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the text holds nothing but spaces, tabs and line breaks (or nothing at all).
     */
    public static boolean isSpaceOrNewline(String text) {
        if (text == null) {
            return true;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != ' ' && c != '\n' && c != '\r' && c != '\t') {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the word is one ASCII letter.
     */
    public static boolean isSingleLetter(String word) {
        return word != null && word.length() == 1
                && ((word.charAt(0) >= 'a' && word.charAt(0) <= 'z') || (word.charAt(0) >= 'A' && word.charAt(0) <= 'Z'));
    }
}

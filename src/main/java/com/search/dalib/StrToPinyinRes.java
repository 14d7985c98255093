/*
 * Carries three strings from a conversion to pinyin: the pinyin text, its first letters and their
 * positions.
 */
package com.search.dalib;

public class StrToPinyinRes {
    String pinyin;
    String firstLetters;
    String firstLetterPos;

    /**
     * Starts each field as an empty string, so the getters return "" rather than null unless a
     * setter stores null.
     */
    public StrToPinyinRes() {
        this.pinyin = "";
        this.firstLetterPos = "";
        this.firstLetters = "";
    }

    public String getFirstLetterPos() {
        return firstLetterPos;
    }

    public String getFirstLetters() {
        return firstLetters;
    }

    public String getPinyin() {
        return pinyin;
    }

    public void setFirstLetterPos(String firstLetterPos) {
        this.firstLetterPos = firstLetterPos;
    }

    public void setFirstLetters(String firstLetters) {
        this.firstLetters = firstLetters;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }
}

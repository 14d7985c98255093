/*
 * Null-safe case helpers: null or empty input comes back unchanged. Otherwise lowercase uses
 * default-locale toLowerCase, and capitalize uppercases only the first character, so "wifi"
 * becomes "Wifi".
 */
package com.oplus.oss.common.utils.processor;

import android.text.TextUtils;

public class StringNormalization {
    public static String lowercase(String str) {
        String ret = str;
        if (!TextUtils.isEmpty(str)) {
            ret = str.toLowerCase();
        }
        return ret;
    }

    public static String capitalize(String str) {
        String ret = str;
        if (!TextUtils.isEmpty(str)) {
            String firstStr = str.substring(0, 1);
            String replace = firstStr.toUpperCase();
            ret = replace + str.substring(1);
        }
        return ret;
    }
}

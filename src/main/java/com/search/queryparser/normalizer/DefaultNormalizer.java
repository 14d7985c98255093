/*
 * Normalizes query text by optionally lowercasing it, then passing it to the shared DAUtil from
 * ResourceManager together with a bit mask of the requested conversions, in chunks of at most 4096
 * characters. The options are fixed at construction from recognized names, so one instance can be
 * reused for any number of calls.
 */
package com.search.queryparser.normalizer;

import android.text.TextUtils;

import com.search.queryparser.init.DAUtil;
import com.search.queryparser.init.ResourceManager;

import java.util.List;

public class DefaultNormalizer implements INormalizer {
    /**
     * Chunk size for each DAUtil call. A 10000-character query is sent as 4096, 4096 and 1808
     * characters, and the results are concatenated.
     */
    static final int NORMALIZE_SUBSTRING_MAX_LENGTH = 4096;

    static final String TO_HALF_WIDTH = "ToHalfWidth";
    static final String TO_LOWER = "ToLower";
    static final String TO_SIMPLIFIED = "ToSimplifiedChinese";

    /**
     * These bits are OR'ed into flag. Lowercasing has no bit because it is done in Java before
     * DAUtil is called.
     */
    static final int TO_HALF_WIDTH_FLAG = 4;
    static final int TO_SIMPLIFIED_FLAG = 8;

    private int flag = 0;
    private boolean toLower = false;

    /**
     * An unrecognized name leaves flag at 0 and toLower false, which gives a normalizer that
     * returns its input unchanged. A null name makes the String switch throw NullPointerException.
     */
    public DefaultNormalizer(String s) {
        this.flag = 0;
        switch (s) {
            case TO_HALF_WIDTH:
                flag |= TO_HALF_WIDTH_FLAG;
                break;
            case TO_SIMPLIFIED:
                flag |= TO_SIMPLIFIED_FLAG;
                break;
            case TO_LOWER:
                toLower = true;
                break;
        }
    }

    /**
     * Applies the same name rules, but merges every name in the list into this one instance.
     */
    public DefaultNormalizer(List<String> s) {
        this.flag = 0;
        for (String string : s) {
            switch (string) {
                case TO_HALF_WIDTH:
                    flag |= TO_HALF_WIDTH_FLAG;
                    break;
                case TO_SIMPLIFIED:
                    flag |= TO_SIMPLIFIED_FLAG;
                    break;
                case TO_LOWER:
                    toLower = true;
                    break;
            }
        }
    }


    @Override
    public String normalize(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        if (toLower) {
            text = text.toLowerCase();
        }

        // If ResourceManager has no DAUtil, only the lowercasing (if requested) is applied, and
        // the flagged conversions are silently skipped.
        if (flag != 0) {
            DAUtil daUtil = ResourceManager.getInstance().getDAUtil();
            if (daUtil != null) {
                int dataLen = text.length();
                int current = 0;   // current position
                int len;           // end index for substring
                StringBuilder s = new StringBuilder();
                while (current < dataLen) {
                    // len can run past dataLen; Math.min clips the last chunk, and setting current
                    // to len then ends the loop.
                    len = current + NORMALIZE_SUBSTRING_MAX_LENGTH;
                    s.append(daUtil.normalize(text.substring(current, Math.min(len, dataLen)), flag));
                    current = len;
                }
                return s.toString();
            }
        }
        return text;
    }
}

package com.oplus.oss.common.ai.util.htmlparse;

import java.io.UnsupportedEncodingException;

/**
 * MIBenum charset numbers (IANA) to charset names, for {@link EncodedStringValue}.
 */
public class CharacterSets {
    private static final int[] MIBENUMS = {3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 17, 36, 38, 39, 106, 1000, 1013, 1014, 1015, 2025, 2026};
    private static final String[] NAMES = {"us-ascii", "iso-8859-1", "iso-8859-2", "iso-8859-3",
            "iso-8859-4", "iso-8859-5", "iso-8859-6", "iso-8859-7", "iso-8859-8", "iso-8859-9",
            "iso-8859-10", "shift_jis", "ks_c_5601-1987", "euc-kr", "iso-2022-kr", "utf-8", "iso-10646-ucs-2",
            "utf-16be", "utf-16le", "utf-16", "gb2312", "big5"};

    public static String getMimeName(int mibEnumValue) throws UnsupportedEncodingException {
        for (int i = 0; i < MIBENUMS.length; i++) {
            if (MIBENUMS[i] == mibEnumValue) {
                return NAMES[i];
            }
        }
        throw new UnsupportedEncodingException("Unknown charset MIBenum " + mibEnumValue);
    }
}

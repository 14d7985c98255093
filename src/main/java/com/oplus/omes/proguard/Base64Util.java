/*
 * Converts bytes to and from URL-safe Base64 with Android's codec, keeping padding and line
 * breaks.
 */
package com.oplus.omes.proguard;

import android.util.Base64;

public abstract class Base64Util {

    public static String encode(byte[] bArr) {
        return Base64.encodeToString(bArr, Base64.URL_SAFE);
    }

    public static byte[] decode(String str) {
        return Base64.decode(str, Base64.URL_SAFE);
    }
}

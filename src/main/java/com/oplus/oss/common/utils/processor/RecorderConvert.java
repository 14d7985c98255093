/*
 * Converters for recorder index fields: a text URI under the recorder resource base, file names
 * without their suffix, a CRC32 checksum, and long values. Each returns an Object array, either
 * new or shared.
 */
package com.oplus.oss.common.utils.processor;

import android.net.Uri;
import android.text.TextUtils;

import com.oplus.oss.config.ConfigManager;

import java.nio.charset.Charset;

import org.apache.commons.codec.digest.PureJavaCrc32;

public class RecorderConvert {

    public static final int SUPPORT_CONTEXT_YES = 1;
    public static final int SUPPORT_CONTEXT_NO = 0;

    private static final Object DEFAULT_SUPPORT_CONTEXT_OBJECT = new Object[]{SUPPORT_CONTEXT_YES};

    public static Object createTextUri(Object... o) {
        if (null == o || TextUtils.isEmpty((String) o[0])) {
            return new Object[]{null};
        }

        // appendEncodedPath adds the path without re-encoding it, so the value must already be
        // URI-encoded.
        Uri uri = ConfigManager.getInstance().getResourceConfig("recorder").getAccessMode().getBaseUri()
                .buildUpon().appendEncodedPath((String) o[0]).build();
        return new Object[]{uri.toString()};
    }

    public static Object createEmptyPlaceholder(Object... o) {
        return new Object[]{null};
    }

    public static Object deleteSuffix(Object... o) {
        if (null == o || o[0] == null) {
            return new Object[]{null};
        }
        String name = (String) o[0];
        // Unlike FileConvert.getTitle, a leading or trailing dot still cuts: ".m4a" gives "" and
        // "a." gives "a".
        int index = name.lastIndexOf(".");
        if (-1 == index) {
            return new Object[]{name};
        }
        return new Object[]{name.substring(0, index)};
    }

    public static Object deleteSpaceAndSuffix(Object... o) {
        if (null == o || o[0] == null) {
            return new Object[]{null};
        }
        String name = (String) o[0];
        // All spaces are removed before the suffix is cut: "my rec 1.mp3" gives "myrec1".
        name = name.replace(" ", "");
        int index = name.lastIndexOf(".");
        if (-1 == index) {
            return new Object[]{name};
        }
        return new Object[]{name.substring(0, index)};
    }

    public static Object genChecksum(Object... o) {
        // Hashes the four values concatenated as text, using the platform default charset, so
        // non-ASCII input can hash differently under another charset. The CRC32 value fits in 32
        // unsigned bits.
        String str = o[0] + (String) o[1] + o[2] + o[3];
        PureJavaCrc32 crc32 = new PureJavaCrc32();
        byte[] jRawStr = str.getBytes(Charset.defaultCharset());
        crc32.update(jRawStr, 0, jRawStr.length);
        return new Object[]{crc32.getValue()};
    }

    public static Object getSupportContent(Object... o) {
        return DEFAULT_SUPPORT_CONTEXT_OBJECT;
    }

    public static Object toLong(Object... o) {
        if (o[0] instanceof Integer) {
            return new Object[] {(long)(Integer)o[0]};
        }
        // Any value that is not an Integer must be a Long, or the cast throws.
        return new Object[] {(long) (Long) o[0]};
    }
}

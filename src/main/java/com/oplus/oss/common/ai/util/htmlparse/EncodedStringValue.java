/*
 * Holds a byte array together with an integer charset code and turns it into a String on demand.
 * It uses the platform default charset for code 0, the charset named by CharacterSets otherwise,
 * and ISO-8859-1 when that charset is unsupported.
 */
package com.oplus.oss.common.ai.util.htmlparse;

import com.oplus.oss.common.utils.DmpLog;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class EncodedStringValue {
    public final int encoding;
    public final byte[] data;

    public EncodedStringValue(int encoding, byte[] data) {
        if (data == null) {
            throw new NullPointerException("EncodedStringValue data is null.");
        }
        this.encoding = encoding;
        // Copies the input so later changes to the caller's array do not alter this value.
        this.data = new byte[data.length];
        System.arraycopy(data, 0, this.data, 0, data.length);
    }

    public String getString() {
        if (encoding == 0) {
            return new String(data);
        }
        try {
            String canonicalEncoding = CharacterSets.getMimeName(encoding);
            return new String(data, canonicalEncoding);
        } catch (UnsupportedEncodingException e) {
            DmpLog.wtf("EncodedStringValue", "getString fail " + e);
            return new String(data, StandardCharsets.ISO_8859_1);
        }
    }
}

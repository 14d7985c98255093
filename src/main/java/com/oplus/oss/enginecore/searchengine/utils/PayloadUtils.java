/*
 * Extracts the payload from a packed posting value, taking the second long that
 * PackingUtils.unpackLongs returns.
 */
package com.oplus.oss.enginecore.searchengine.utils;

import com.oplus.oss.common.utils.PackingUtils;
import com.oplus.oss.enginecore.exception.InternalSearchException;

/**
 * Parse payload from posting
 */
public class PayloadUtils {
    /**
     * 获取payload
     *
     * @param posting posting
     * @return payload
     */
    public static long parsePayload(long posting) {
        long payload = PackingUtils.unpackLongs(posting)[1];
        // -1 is treated as a failed parse and aborts with code 25.
        if (-1L == payload) {
            String errorMessage = String.format("payloadLoader [%s] parse failed", "PayloadParserUtils");
            throw new InternalSearchException(errorMessage, 25);
        }
        return payload;
    }

}

/*
 * Computes the CRC-32 checksum of a string's UTF-8 bytes and returns it as an int, or -1 when the
 * string is null or empty.
 */
package com.oplus.oss.bussiness.gallery.poi.utils;

import android.text.TextUtils;

import com.oplus.oss.common.utils.DmpLog;

import java.io.UnsupportedEncodingException;
import java.util.zip.CRC32;

/**
 * @description: crc32
 */

public class Crc32Util {

    /**
     * 计算crc32 并返回整型值
     */
    public static int computeCrc32(String polygon){
        if (TextUtils.isEmpty(polygon)) {
            DmpLog.report("CRC32Util", "poi data not exist ！");
            return -1;
        }

        CRC32 crc32 = new CRC32();

        try {
            crc32.update(polygon.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            DmpLog.error("CRC32Util","getCRC32IntValue exception: " + e.getMessage());
        }

        // getValue returns the unsigned 32-bit checksum in a long, and the cast keeps only the low
        // 32 bits, so checksums above Integer.MAX_VALUE come out negative.
        return (int) crc32.getValue();
    }
}

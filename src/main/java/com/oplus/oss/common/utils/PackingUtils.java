/*
 * Packs pairs of numbers into one long and ints into big-endian bytes; unpackLongs reverses
 * packShortWithLong, not packLongs.
 */
package com.oplus.oss.common.utils;

import java.nio.ByteBuffer;

public class PackingUtils {


    public static long packLongs(int l1, int l2) {
        long packet = 0;
        packet |= l1 & 0xFFFFFFFFL;
        packet |= ((long) l2 << 32) & 0xFFFFFFFF00000000L;
        return packet;
    }

    public static long packShortWithLong(int i1, long l1) {
        long packet = 0;
        // The first value is capped at 5000 and kept in the low 16 bits, and the long loses its
        // top 16 bits: packShortWithLong(7000, 3) stores 5000 and 3, which unpackLongs returns as
        // {5000, 3}.
        packet |= (short) (i1 > 5000 ? 5000 : i1) & 0xFFFFL;
        packet |= (l1 << 16) & 0xFFFFFFFFFFFF0000L;
        return packet;
    }

    public static long[] unpackLongs(long packet) {
        long[] payload = new long[2];
        payload[0] = (short) ((int) (packet & 0XFFFF));
        payload[1] = (packet & 0xFFFFFFFFFFFF0000L) >> 16;
        return payload;
    }


    public static byte[] intArrayToBytes(int[] src) {
        if (src == null) {
            return new byte[0];
        }
        ByteBuffer bb = ByteBuffer.allocate(src.length * 4);
        for (int anInt : src) {
            bb.putInt(anInt);
        }
        return bb.array();
    }
}

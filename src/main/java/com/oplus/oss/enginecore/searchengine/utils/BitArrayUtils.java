/*
 * Low-level helpers that pack bit positions into byte arrays and read them back, numbering bits
 * from the least significant bit of byte 0 upward, plus big-endian conversion between shorts and
 * bytes.
 */
package com.oplus.oss.enginecore.searchengine.utils;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class BitArrayUtils {
    public static byte[] toBitmap(int byteLen, int... value) {
        byte[] bytes = new byte[byteLen];
        for (int index : value) {
            // Position 10 lands in byte 1, bit 2, setting 0x04; a position at or beyond byteLen *
            // 8 throws ArrayIndexOutOfBoundsException.
            int bytesIndex = index / 8;
            int bitIndex = index % 8;
            bytes[bytesIndex] = (byte) (bytes[bytesIndex] | (1 << bitIndex));
        }
        return bytes;
    }

    public static byte[] shortsToBytes(short... shorts) {
        // ByteBuffer writes big-endian, two bytes per short.
        ByteBuffer result = ByteBuffer.allocate(2 * shorts.length);
        for (short value : shorts) {
            result.putShort(value);
        }
        return result.array();
    }

    public static short[] bytesToShorts(byte[] bytes) {
        // An odd trailing byte is ignored.
        short[] results = new short[bytes.length / 2];
        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
        for (int i = 0; i < results.length; i++) {
            results[i] = byteBuffer.getShort();
        }
        return results;
    }

    public static int bytesForBits(int bitLength) {
        // Sizes for bitLength + 1 bits: 7 gives 1 byte, 8 gives 2.
        return (bitLength + 1) % 8 == 0 ? (bitLength + 1) / 8 : (bitLength + 1) / 8 + 1;
    }

    public static ArrayList<Short> getSetBitShorts(int value) {
        ArrayList<Short> result = new ArrayList<>();
        // Lists set bit positions in ascending order, so 5 gives [0, 2]; a negative value includes
        // 31.
        for (short i = 0; i < 32; i++) {
            if (((value >> i) & 1) == 1) {
                result.add(i);
            }
        }
        return result;
    }

    public static ArrayList<Integer> getSetBits(byte[] bytes) {
        return getSetBitsAt(bytes, 0, bytes.length);
    }

    public static ArrayList<Integer> getSetBitsAt(byte[] bits, int index, int byteSize) {
        // Rows are byteSize bytes long and index picks the row; getSetBits passes row 0 spanning
        // the whole array. Results are bit positions within the row.
        int start = index * byteSize;
        if (start < 0 || start + byteSize > bits.length) {
            throw new ArrayIndexOutOfBoundsException("array length is " + bits.length
                    + ", index is " + index + ", byteSize is " + byteSize);
        }

        ArrayList<Integer> hitTermList = new ArrayList<>();
        for (int second = 0; second < byteSize; second++) {
            for (int k = 0; k < 8; ++k) {
                if (((bits[second + start] >>> k) & 1) > 0) {
                    hitTermList.add(second * 8 + k);
                }
            }
        }
        return hitTermList;
    }
}

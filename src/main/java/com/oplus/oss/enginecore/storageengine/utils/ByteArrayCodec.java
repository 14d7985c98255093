/*
 * Converts numbers to and from fixed-width big-endian byte runs and searches sorted arrays of
 * fixed-size records. The three xToBytes helpers and putLong all pass through writeLong, which
 * truncates or zero-fills to the requested width. readUnsignedInt and readUnsignedLong reverse it
 * for widths 1–4 and 1–8. lowerBound and searchExact are binary searches that read each record's
 * leading key with readUnsignedInt, so records must be sorted ascending by that key and the array
 * length must be a whole number of records.
 */
package com.oplus.oss.enginecore.storageengine.utils;

import java.security.InvalidParameterException;

// ========== 数值编解码 ==========
public class ByteArrayCodec {
    public static byte[] doubleToBytes(double value, int size) {
        byte[] bytes = new byte[size];
        // The raw IEEE-754 bits are stored, so size 8 keeps the full double, while a smaller size
        // drops its high-order bytes, which hold the sign and exponent.
        writeLong(bytes, 0, Double.doubleToLongBits(value), size);
        return bytes;
    }

    public static byte[] floatToBytes(float value, int size) {
        byte[] bytes = new byte[size];
        // floatToIntBits gives an int that is sign-extended to long, so size 4 stores exactly the
        // float bits, while a larger size fills the extra leading bytes with 0xFF for negative
        // floats and 0x00 otherwise.
        writeLong(bytes, 0, Float.floatToIntBits(value), size);
        return bytes;
    }

    public static byte[] longToBytes(long value, int size) {
        byte[] bytes = new byte[size];
        ByteArrayCodec.writeLong(bytes, 0, value, size);
        return bytes;
    }

    public static int readUnsignedInt(byte[] bytes, int offset, int size) {
        switch (size) {
        case 1:
            // Masking with 0xFF undoes Java's sign extension of byte, so each byte contributes
            // 0–255.
            return bytes[offset] & 0xFF;
        case 2:
            return ((bytes[offset] & 0xFF) << 8) |
                    ((bytes[offset + 1] & 0xFF));
        case 3:
            return ((bytes[offset] & 0xFF) << 16) |
                    ((bytes[offset + 1] & 0xFF) << 8) |
                    ((bytes[offset + 2] & 0xFF));
        case 4:
            // With size 4, a first byte of 0x80 or more sets the int's sign bit, so the result is
            // negative; readUnsignedLong returns such values as positive.
            return ((bytes[offset] & 0xFF) << 24) |
                    ((bytes[offset + 1] & 0xFF) << 16) |
                    ((bytes[offset + 2] & 0xFF) << 8) |
                    ((bytes[offset + 3] & 0xFF));
        // Sizes outside 1–4, including 0, are rejected rather than read.
        default:
            throw new InvalidParameterException("invalid size:" + size);
        }
    }

    public static long readUnsignedLong(byte[] bytes, int offset, int size) {
        switch (size) {
        case 1:
            // The 0xFFL masks keep every shift in 64-bit arithmetic, because an int shift by 32 or
            // more would wrap its shift count.
            return bytes[offset] & 0xFFL;
        case 2:
            return ((bytes[offset] & 0xFFL) << 8) |
                    ((bytes[offset + 1] & 0xFFL));
        case 3:
            return ((bytes[offset] & 0xFFL) << 16) |
                    ((bytes[offset + 1] & 0xFFL) << 8) |
                    ((bytes[offset + 2] & 0xFFL));
        case 4:
            return ((bytes[offset] & 0xFFL) << 24) |
                    ((bytes[offset + 1] & 0xFFL) << 16) |
                    ((bytes[offset + 2] & 0xFFL) << 8) |
                    ((bytes[offset + 3] & 0xFFL));
        case 5:
            return ((bytes[offset] & 0xFFL) << 32) |
                    ((bytes[offset + 1] & 0xFFL) << 24) |
                    ((bytes[offset + 2] & 0xFFL) << 16) |
                    ((bytes[offset + 3] & 0xFFL) << 8) |
                    ((bytes[offset + 4] & 0xFFL));
        case 6:
            return ((bytes[offset] & 0xFFL) << 40) |
                    ((bytes[offset + 1] & 0xFFL) << 32) |
                    ((bytes[offset + 2] & 0xFFL) << 24) |
                    ((bytes[offset + 3] & 0xFFL) << 16) |
                    ((bytes[offset + 4] & 0xFFL) << 8) |
                    ((bytes[offset + 5] & 0xFFL));
        case 7:
            return ((bytes[offset] & 0xFFL) << 48) |
                    ((bytes[offset + 1] & 0xFFL) << 40) |
                    ((bytes[offset + 2] & 0xFFL) << 32) |
                    ((bytes[offset + 3] & 0xFFL) << 24) |
                    ((bytes[offset + 4] & 0xFFL) << 16) |
                    ((bytes[offset + 5] & 0xFFL) << 8) |
                    ((bytes[offset + 6] & 0xFFL));
        case 8:
            // At size 8, a first byte of 0x80 or more yields a negative long, since all 64 bits
            // are used.
            return ((bytes[offset] & 0xFFL) << 56) |
                    ((bytes[offset + 1] & 0xFFL) << 48) |
                    ((bytes[offset + 2] & 0xFFL) << 40) |
                    ((bytes[offset + 3] & 0xFFL) << 32) |
                    ((bytes[offset + 4] & 0xFFL) << 24) |
                    ((bytes[offset + 5] & 0xFFL) << 16) |
                    ((bytes[offset + 6] & 0xFFL) << 8) |
                    ((bytes[offset + 7] & 0xFFL));
        default:
            throw new InvalidParameterException("invalid size:" + size);
        }
    }

    /**
     * The int is widened to long with sign extension before writing, so a negative value written
     * with a size above 4 gets 0xFF leading bytes.
     */
    public static int putLong(byte[] bytes, int index, int value, int size) {
        return writeLong(bytes, index, value, size);
    }

    public static int writeLong(byte[] bytes, int index, long value, int size) {
        // The returned position is just past the written run, so callers can chain writes: writing
        // 0x1234 with size 3 at index 5 sets bytes 5–7 to 00 12 34 and returns 8.
        int idx = size + index;
        for (int i = size - 1; i >= 0; --i) {
            // Fills from the last byte backwards, least significant byte first, and discards bits
            // beyond size bytes. If size exceeds 8, the unsigned shift has already emptied the
            // value, so the extra leading bytes become zero.
            bytes[index + i] = (byte) (value & 0xFF);
            value >>>= 8;
        }
        return idx;
    }

    // ========== 区域匹配 ==========

    /**
     * 数组区域对比
     */
    public static boolean regionEquals(byte[] region1, int index1, byte[] region2, int index2, int length) {
        // Two null arrays count as equal and exactly one null as unequal. For two non-null arrays,
        // a length of zero or less compares nothing and returns true, while a range past either
        // array's end throws ArrayIndexOutOfBoundsException.
        int index1End = index1 + length;
        if (region1 == null) {
            return region2 == null;
        }
        else if (region2 == null) {
            return false;
        }
        else {
            while (index1 < index1End) {
                if (region1[index1++] != region2[index2++]) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 查找key的插入位置，key已存在时返回-1
     */
    public static int lowerBound(byte[] data, int key, int valueSize) {
        int low = 0;
        // Each record's key is its first four bytes read as an unsigned int. The search runs over
        // record numbers, but the result is a byte offset.
        int high = (data.length / valueSize) - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            int value = ByteArrayCodec.readUnsignedInt(data, mid * valueSize, 4);
            if (value > key) {
                high = mid - 1;
            }
            else if (value < key) {
                low = mid + 1;
            }
            else {
                return -1;
            }
        }
        // Example with keys 10, 20, 30 and valueSize 4: key 5 drives high to -1 and returns 0, key
        // 25 ends with low 2 and returns 8, and key 35 ends with low 3 and returns 12, the array
        // length, meaning append. Key 20 returns -1, and an empty array skips the loop and returns
        // 0.
        if (high < 0) {
            return 0;
        }
        return low == data.length ? data.length : low * valueSize;
    }

    /**
     * 数组二分查找精确匹配
     *
     * @param data     目标数组
     * @param target   目标key
     * @param itemSize 一维数据的长度
     * @param offset   行数据开头key的字节长度
     */
    public static int searchExact(byte[] data, int itemSize, int target, int offset) {
        int low = 0;
        // offset is the key width in bytes and must be 1–4, or readUnsignedInt throws.
        int high = data.length / itemSize - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            int index = mid * itemSize;
            int value = readUnsignedInt(data, index, offset);
            if (value > target) {
                high = mid - 1;
            } else if (value < target) {
                low = mid + 1;
            } else {
                // Returns the matching record's byte offset, so a match in record 2 with itemSize
                // 6 returns 12. With repeated keys, whichever copy the search lands on is
                // returned.
                return index;
            }
        }
        return -1;
    }
}

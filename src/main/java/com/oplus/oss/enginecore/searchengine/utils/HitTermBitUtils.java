/*
 * Works on per-document hit-term bitmasks laid out as fixed-size rows in one byte array, row i
 * taking bytes i * byteSize up to (i + 1) * byteSize. Masks use BitArrayUtils numbering, where
 * term ID n is bit n % 8 of byte n / 8, and the helpers here build, slice, copy, scan and count
 * bits within such rows.
 */
package com.oplus.oss.enginecore.searchengine.utils;

import com.oplus.oss.enginecore.exception.InternalSearchException;

import java.util.Arrays;
import java.util.List;

/**
 * HitTerm Bit 组合/翻译 工具类
 */
public class HitTermBitUtils {

    /**
     * 针对指定大小(byteSize)的hitTerm，生成一个bitmask
     *
     * @param byteSize hitTerm的字节大小
     * @param termID   命中词ID，表示第termID个命中词，即bitmask中的第termID位为1
     * @return 针对这个命中词生成bitmask
     */
    public static byte[] createBitmask(int byteSize, int termID) {
        return BitArrayUtils.toBitmap(byteSize, termID);
    }

    /**
     * 按命中词生成bitmask，并复制到每个文档
     *
     * @param hitTerms       命中词ID列表
     * @param docCount       有多少个文档需要处理
     * @param hitTermByteLen 每个文档命中词bitmask的字节长度
     * @return 所有文档的命中信息组合到一个byte数组
     */
    public static byte[] combineHitTerms(List<Integer> hitTerms, int docCount, int hitTermByteLen) {
        byte[] result = new byte[hitTermByteLen * docCount];
        // One mask is built from all term IDs and then ORed into every document's row: terms [0,
        // 3] with length 1 and two documents give [0x09, 0x09].
        byte[] bitmask = BitArrayUtils.toBitmap(hitTermByteLen, hitTerms.stream().mapToInt(Integer::intValue).toArray());

        if (result.length % bitmask.length != 0) {
            throw new InternalSearchException(
                    String.format("hitTerms length[%s] is not an integer multiple of hitTerm length[%d]",
                            result.length, bitmask.length), 38);
        }

        for (int i = 0, j = 0; i < result.length; ++i, ++j) {
            // j always equals i, so j % bitmask.length is the offset within the current row.
            result[i] |= bitmask[j % bitmask.length];
        }
        return result;
    }

    /**
     * 获取特定bit数需要的Byte数组大小
     *
     * @param bitLength bit数
     * @return Byte数组大小
     */
    public static int bytesNeededForBits(int bitLength) {
        return BitArrayUtils.bytesForBits(bitLength);
    }

    public static byte[] sliceBytes(byte[] bytes, int index, int byteSize) {
        // Returns a copy of row index.
        return Arrays.copyOfRange(bytes, index * byteSize, (index + 1) * byteSize);
    }

    public static int findFirstSetBit(byte[] bits, int index, int byteSize) {
        // Returns 0 both when bit 0 is the first set bit and when the row has no set bit.
        int first = 0;
        int start = index * byteSize;
        for (int second = 0; second < byteSize; ++second) {
            for (int k = 0; k < 8; ++k) {
                if (((bits[second + start] >>> k) & 1) > 0) {
                    first = second * 8 + k;
                    return first;
                }
            }
        }
        return first;
    }

    public static int countSetBits(byte[] termBitMask) {
        int res = 0;
        for (byte bitMask : termBitMask) {
            for (int k = 0; k < 8; ++k) {
                if (((bitMask >>> k) & 1) > 0) {
                    ++res;
                }
            }
        }
        return res;
    }

    public static int countHitRows(byte[] bits, int index, int byteSize) {
        int hit = 0;
        int start = index * byteSize;
        for (int i = 0; i < byteSize; i++) {
            for (int k = 0; k < 8; ++k) {
                // The break stops after the first set bit, so this counts the bytes of the row
                // that hold any set bit, not the bits: row bytes 0x03 and 0x00 give 1.
                if (((bits[i + start] >>> k) & 1) > 0) {
                    ++hit;
                    break;
                }
            }
        }
        return hit;
    }

    public static int[] getSetBitIndexes(byte[] termBitMask) {
        return BitArrayUtils.getSetBits(termBitMask).stream().mapToInt(Integer::intValue).toArray();
    }

    public static void copyBytesInto(byte[] src, byte[] dest, int index, int byteSize) {
        // Copies the first byteSize bytes of src into row index of dest.
        System.arraycopy(src, 0, dest, index * byteSize, byteSize);
    }

}

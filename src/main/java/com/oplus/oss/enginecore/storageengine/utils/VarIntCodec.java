/*
 * Encodes ints as one to five bytes of 7-bit groups, most significant group first, with bit 7 set
 * on every byte except the last. writeVarInt produces the encoding, varIntSize predicts its
 * length, readVarInt decodes it, and skipVarInt steps over one without decoding. All of them rely
 * on the high bit to find the final byte, and negative values always take five bytes.
 */
package com.oplus.oss.enginecore.storageengine.utils;

/**
 * 变长整型编解码工具
 */
public class VarIntCodec {

    /**
     * 读取变长整型数据
     *
     * @param bytes 源目标数据
     * @param index 坐标
     * @return 解析后的数据
     */
    public static int readVarInt(byte[] bytes, int index) {
        int value = 0;
        byte temp;
        do {
            // Each byte shifts earlier groups up by seven bits. For 300, stored as 0x82 0x2C, the
            // first pass gives 2 and the second gives 2 << 7 | 0x2C = 300.
            value = (value << 7) | (bytes[index] & 0x7f);
            temp = bytes[index++];
        }
        while ((temp & ~0x7f) == -128);
        return value;
    }

    /**
     * 计算变长整型数组占用大小
     *
     * @param i 对比数据
     * @return 所占字节数
     */
    public static int varIntSize(int i) {
        // The bounds are successive powers of 2^7 and match writeVarInt's branches. Any negative
        // value falls through to 5.
        if (i >= 0 && i < 0x00000080) {
            return 1;
        } else if (i >= 0 && i < 0x00004000) {
            return 2;
        } else if (i >= 0 && i < 0x00200000) {
            return 3;
        } else if (i >= 0 && i < 0x10000000) {
            return 4;
        } else {
            return 5;
        }
    }

    /**
     * 写入变长数字
     *
     * @param value  需要写入的值
     * @param vBytes 写入的目标数组
     * @param ref    写入起始位置，相对偏移量
     * @return 写入后的偏移量
     */
    public static int writeVarInt(int value, byte[] vBytes, int ref) {
        int temp = value;
        int indexBase = ref;
        // Five free bytes are required from ref even when the value needs fewer, so writing near
        // the end of an array throws even if the encoding would fit.
        if (indexBase + 5 <= vBytes.length) {
            if (temp >= 0 && temp < 0x10000000) {
                if (temp < 0x00000080) {
                    vBytes[indexBase++] = (byte) temp;
                } else if (temp < 0x00004000) {
                    // OR with 0xffffff80 sets bit 7 as the continuation flag, and the cast to byte
                    // keeps only the low eight bits.
                    vBytes[indexBase++] = (byte) (temp >>> 7 | 0xffffff80);
                    vBytes[indexBase++] = (byte) (temp & 0x0000007f);
                } else if (temp < 0x00200000) {
                    vBytes[indexBase++] = (byte) (temp >>> 14 | 0xffffff80);
                    vBytes[indexBase++] = (byte) (temp >>> 7 & 0x0000007f | 0xffffff80);
                    vBytes[indexBase++] = (byte) (temp & 0x0000007f);
                } else {
                    vBytes[indexBase++] = (byte) (temp >>> 21 | 0xffffff80);
                    vBytes[indexBase++] = (byte) (temp >>> 14 & 0x0000007f | 0xffffff80);
                    vBytes[indexBase++] = (byte) (temp >>> 7 & 0x0000007f | 0xffffff80);
                    vBytes[indexBase++] = (byte) (temp & 0x0000007f);
                }
            } else {
                // Values of 2^28 and above and all negatives take five bytes, with the first byte
                // carrying the top four bits; for example, -1 becomes 0x8F 0xFF 0xFF 0xFF 0x7F.
                vBytes[indexBase++] = (byte) (temp >>> 28 | 0xffffff80);
                vBytes[indexBase++] = (byte) (temp >>> 21 & 0x0000007f | 0xffffff80);
                vBytes[indexBase++] = (byte) (temp >>> 14 & 0x0000007f | 0xffffff80);
                vBytes[indexBase++] = (byte) (temp >>> 7 & 0x0000007f | 0xffffff80);
                vBytes[indexBase++] = (byte) (temp & 0x0000007f);
            }
        } else {
            throw new IllegalArgumentException("Insufficient space in vData array");
        }
        // The result is the index just past the last written byte.
        return indexBase;
    }

    /**
     * 跳过当前位置的多字节串
     *
     * @param bytes  目标行数据
     * @param offset 当前偏移量
     * @return 移动后的偏移量
     */
    public static int skipVarInt(byte[] bytes, int offset) {
        // 高位为1的字节表示后面还有字节
        while ((bytes[offset++] & ~0x7f) == -128) {
        }
        // The result is the index just past the final byte, so for 0x82 0x2C it is two past the
        // start.
        return offset;
    }
}

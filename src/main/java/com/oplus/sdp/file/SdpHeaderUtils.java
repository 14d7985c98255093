/*
 * Slices fixed regions out of an SDP file header, with each method copying a fixed-length range at
 * a fixed offset into a new array. Together the regions cover bytes 0–205, except bytes 19–22. A
 * header shorter than a region's end makes arraycopy throw.
 */
package com.oplus.sdp.file;

/**
 * 该类用于处理 sdp 头结构的工具类
 */
class SdpHeaderUtils {
    /**
     * 返回文件头中偏移 99 起的 91 字节
     */
    public static byte[] getHeaderDigest(byte[] header) {
        byte[] result = new byte[91];
        System.arraycopy(header, 99, result, 0, 91);
        return result;
    }

    /**
     * 返回文件头中偏移 51 起的 48 字节
     */
    public static byte[] getMacKey(byte[] header) {
        byte[] result = new byte[48];
        System.arraycopy(header, 51, result, 0, 48);
        return result;
    }

    /**
     * 获取 文件内容加密的 Iv
     */
    public static byte[] getFileDataIv(byte[] header) {
        byte[] result = new byte[16];
        // These are the last 16 bytes of a 206-byte header. The append path adds the number of
        // already-encrypted 16-byte blocks to them to resume the counter.
        System.arraycopy(header, 190, result, 0, 16);
        return result;
    }

    /**
     * 获取文件头部前 19 字节的等级信息, 其中 8:9 为数据保护等级
     */
    public static byte[] getLevelHeader(byte[] header) {
        byte[] result = new byte[19];
        System.arraycopy(header, 0, result, 0, 19);
        return result;
    }

    /**
     * 返回文件头中偏移 35 起的 16 字节
     */
    public static byte[] getEncryptedKey(byte[] header) {
        byte[] result = new byte[16];
        System.arraycopy(header, 35, result, 0, 16);
        return result;
    }

    /**
     * 返回文件头中偏移 23 起的 12 字节
     */
    public static byte[] getNonce(byte[] header) {
        byte[] result = new byte[12];
        System.arraycopy(header, 23, result, 0, 12);
        return result;
    }
}

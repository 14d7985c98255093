package com.oplus.sdp.file;

import java.io.OutputStream;
import java.io.RandomAccessFile;

import javax.crypto.Cipher;

/**
 * A factory class to create output stream used to write to a target that is constructed from the given
 * file and cipher.
 *
 */
class CipherOutputStreamFactory {
    public static OutputStream createOutputStream(RandomAccessFile file, Cipher cipher) {
        return new SdpCipherOutputStream(file, cipher);
    }

    /**
     * when SDP cipher OutputStream reopen, we need to concat cached blocks encrypt result.
     *
     * @param file The file to which the output stream is written.
     * @param cipher The cipher used to encrypt the data.
     * @param remainBlocks data for concat, will be cached in SdpCipherOutputStream
     * @param remainLength remain blocks length
     * @return An {@link OutputStream}.
     */
    public static OutputStream createResumedOutputStream(RandomAccessFile file, Cipher cipher,
        byte[] remainBlocks, int remainLength) {
        return new SdpCipherOutputStream(file, cipher, remainBlocks, remainLength);
    }
}

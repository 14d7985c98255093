package com.oplus.sdp.file;

import com.oplus.sdp.exception.SdpFileException;
import com.oplus.sdp.utils.LogUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import javax.crypto.Cipher;

/**
 * An output stream that encrypts the written data with the given cipher and writes it to a file.
 */
class SdpCipherOutputStream extends OutputStream {
    private final byte[] mInputBuffer = new byte[65536];
    private byte[] mOutputBuffer;
    private int mInputBufferPos = 0;
    private final RandomAccessFile mFile;
    private final Cipher mCipher;
    private boolean mClosed = false;

    public SdpCipherOutputStream(RandomAccessFile file, Cipher cipher) {
        mFile = file;
        mCipher = cipher;
    }

    /**
     * Constructor to construct cipher OutputStream.
     * @param file       The file to write data into
     * @param cipher     The cipher used to encrypt the data.
     * @param cachedData Previously written data to be encrypted again.
     * @param length     The length of the cached data to be encrypted, which may not be a multiple of the block
     *                   size.
     */
    public SdpCipherOutputStream(RandomAccessFile file, Cipher cipher, byte[] cachedData, int length) {
        mFile = file;
        mCipher = cipher;
        System.arraycopy(cachedData, 0, mInputBuffer, 0, length);
        mInputBufferPos = length;
        LogUtils.d("SdpCipherOutputStream", "mInputBufferPos = " + mInputBufferPos);
    }

    @Override
    public void close() throws IOException {
        if (mClosed) {
            return;
        }
        mClosed = true;
        try {
            LogUtils.d("SdpCipherOutputStream", "close mInputBufferPos = " + mInputBufferPos);
            mOutputBuffer = mCipher.doFinal(mInputBuffer, 0, mInputBufferPos);
        } catch (Exception e) {
            mOutputBuffer = null;
            throw new IOException(e);
        }
        try {
            flush();
        } finally {
            mFile.close();
        }
    }

    @Override
    public void flush() throws IOException {
        if (mOutputBuffer != null) {
            mFile.write(mOutputBuffer);
            mOutputBuffer = null;
        }
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] {(byte) b});
    }

    @Override
    public void write(byte[] b) throws IOException {
        if (b == null || b.length == 0) {
            throw new SdpFileException("Can't write null byte[]");
        }
        write(b, 0, b.length);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (b == null || b.length == 0) {
            throw new SdpFileException("Can't write null byte[]");
        } else if (b.length - off < len || off < 0) {
            throw new SdpFileException("Arguments bad format.");
        }
        // Data larger than the buffer is written in buffer-sized chunks.
        while (len > mInputBuffer.length) {
            write(b, off, mInputBuffer.length);
            off += mInputBuffer.length;
            len -= mInputBuffer.length;
        }
        if (mInputBufferPos + len > mInputBuffer.length) {
            // Encrypt the buffered data and write it out.
            mOutputBuffer = mCipher.update(mInputBuffer, 0, mInputBufferPos);
            if (mOutputBuffer != null) {
                LogUtils.d("SdpCipherOutputStream", "Output buffer length = "
                    + mOutputBuffer.length);
                mFile.write(mOutputBuffer);
                mOutputBuffer = null;
            }
            mInputBufferPos = 0;
        }

        System.arraycopy(b, off, mInputBuffer, mInputBufferPos, len);
        mInputBufferPos += len;
    }
}

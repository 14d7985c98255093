/*
 * Decrypts a file one chunk at a time, starting at the file's current position. fillBuffer reads
 * up to 65536 bytes of ciphertext, passes them through the cipher into mOutputBuffer, and the read
 * and skip methods consume that plaintext through the window mStart..mFinish, refilling only when
 * the window is empty. At end of file, fillBuffer calls doFinal once and sets mFinished, after
 * which every refill returns -1. Mark and reset are not supported. close releases the file and
 * finishes the cipher if reading stopped early.
 */
package com.oplus.sdp.file;

import com.oplus.sdp.utils.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

/**
 * An input stream that decrypts the data read from a file with the given cipher.
 */
class SdpCipherInputStream extends InputStream {
    /**
     * Holds one ciphertext chunk per refill, and its length also sets the plaintext buffer size
     * through getOutputSize.
     */
    private final byte[] mInputBuffer = new byte[65536];
    private byte[] mOutputBuffer;
    private final RandomAccessFile mFile;
    private final Cipher mCipher;
    private boolean mFinished = false;
    /**
     * mStart..mFinish is the unread plaintext window in mOutputBuffer. available() returns its
     * width, and fillBuffer resets both to 0 before refilling.
     */
    private int mStart = 0;
    private int mFinish = 0;
    private boolean mClosed = false;

    public SdpCipherInputStream(RandomAccessFile file, Cipher cipher) {
        mFile = file;
        mCipher = cipher;
    }

    @Override
    public int available() throws IOException {
        return mFinish - mStart;
    }

    @Override
    public void close() throws IOException {
        if (mClosed) {
            return;
        }
        mClosed = true;
        mFile.close();
        // close runs doFinal itself only when the file was not read to the end. Padding and
        // block-size failures are swallowed, but an AEADBadTagException, a BadPaddingException
        // subtype, is rethrown as IOException after the file is already closed.
        if (!mFinished) {
            try {
                mCipher.doFinal();
            } catch (BadPaddingException | IllegalBlockSizeException e) {
                if (e instanceof AEADBadTagException) {
                    throw new IOException(e);
                }
            }
        }
        mStart = 0;
        mFinish = 0;
    }

    @Override
    public synchronized void mark(int readlimit) {
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public synchronized void reset() throws IOException {
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public long skip(long n) throws IOException {
        LogUtils.d("SdpCipherInputStream", "skip n = " + n);
        if (n < 0) {
            return 0;
        }
        long available = mFinish - mStart;
        // A refill discards the current window, so those bytes are counted as skipped and the rest
        // is skipped recursively. For example, with 100 available and n = 300, the stream refills
        // and returns 100 + skip(200). If the stream is already finished, the refill returns -1 at
        // once and the window is consumed instead.
        if (n > available) {
            int i = 0;
            // A refill can yield 0 bytes when the cipher holds input back, so this loops until it
            // gets data or -1.
            while (i == 0) {
                i = fillBuffer();
                LogUtils.d("SdpCipherInputStream", "skip data read return i = " + i);
            }
            if (i == -1) {
                mStart = mFinish;
                return available;
            }
            long skipped = available;
            skipped += skip(n - available);
            return skipped;
        } else {
            mStart += n;
        }
        return n;
    }

    @Override
    public int read() throws IOException {
        // The possible conditions are : available, unavailable but fillable, end.
        if (mStart >= mFinish) {
            int i = 0;
            while (i == 0) {
                i = fillBuffer();
            }
            if (i == -1) { // End.
                return -1;
            }
        }
        return (int) mOutputBuffer[mStart++] & 0xff;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        LogUtils.d("SdpCipherInputStream", "mStart = " + mStart + "; mFinish = " + mFinish);
        if (mStart >= mFinish) {
            int i = 0;
            while (i == 0) {
                i = fillBuffer();
                LogUtils.d("SdpCipherInputStream", "read data return i = " + i);
            }
            if (i == -1) { // End.
                return -1;
            }
        }
        if (len <= 0) {
            return 0;
        }
        boolean needToLoop = false;
        int available = mFinish - mStart;
        // When more is asked than is buffered, the buffered bytes are copied and the rest is read
        // recursively, which refills. For example, with 10 available and len 25, it copies 10 and
        // recurses for 15. A -1 from the recursion is ignored, so 10 is returned.
        if (len > available) {
            needToLoop = true;
        }
        LogUtils.d("SdpCipherInputStream", "available = " + available);
        int toCopy = needToLoop ? available : len;
        // With a null b, the bytes are consumed without being copied.
        if (b != null) {
            System.arraycopy(mOutputBuffer, mStart, b, off, toCopy);
        }
        mStart += toCopy;
        LogUtils.d("SdpCipherInputStream", "Finish mStart = " + mStart + "; mFinish = " + mFinish);
        int copied = toCopy;
        if (needToLoop && !mFinished) {
            int i = read(b, off + toCopy, len - toCopy);
            if (i != -1) {
                copied += i;
            }
        }
        return copied;
    }

    /**
     * Reads the next chunk of the file and decrypts it into the output buffer.
     *
     * @return -1 if the stream is finished and the number of decrypted bytes otherwise.
     * @throws IOException If decryption fails due to a BadPaddingException or IllegalBlockSizeException or
     *     the file can not be read properly.
     */
    private int fillBuffer() throws IOException {
        if (mFinished) {
            return -1;
        }
        mStart = 0;
        mFinish = 0;
        // Sizing by getOutputSize for a full chunk lets update write straight into the buffer, so
        // a ShortBufferException is reported as IllegalStateException.
        int expectedReadSize = mCipher.getOutputSize(mInputBuffer.length);
        LogUtils.d("SdpCipherInputStream", "expectedReadSize = " + expectedReadSize);
        if (mOutputBuffer == null || mOutputBuffer.length < expectedReadSize) {
            mOutputBuffer = new byte[expectedReadSize];
        }
        // Read file data to InputBuffer.
        int actualReadSize = mFile.read(mInputBuffer);
        LogUtils.d("SdpCipherInputStream", "actualReadSize = " + actualReadSize);
        // At end of file, doFinal emits whatever the cipher still holds, and mFinished makes every
        // later call return -1.
        if (actualReadSize == -1) {
            mFinished = true;
            try {
                mFinish = mCipher.doFinal(mOutputBuffer, 0);
            } catch (IllegalBlockSizeException | BadPaddingException e) {
                // Dropping the buffer on failure forces a fresh allocation on the next refill.
                mOutputBuffer = null;
                throw new IOException(e);
            } catch (ShortBufferException e) {
                mOutputBuffer = null;
                throw new IllegalStateException("ShortBufferException is not expected", e);
            }
        } else {
            try {
                mFinish = mCipher.update(mInputBuffer, 0, actualReadSize, mOutputBuffer, 0);
                LogUtils.d("SdpCipherInputStream", "After update, mFinish = " + mFinish);
            } catch (IllegalStateException e) {
                mOutputBuffer = null;
                throw e;
            } catch (ShortBufferException e) {
                mOutputBuffer = null;
                throw new IllegalStateException("ShortBufferException is not expected", e);
            }
        }
        return mFinish;
    }
}

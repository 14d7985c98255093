package com.oplus.oss.enginecore.base;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.exception.InternalSearchException;

/**
 * A container class for managing and manipulating byte arrays with offset and length.
 * Provides functionality to create, clone, and modify byte segments within a larger byte array.
 * Supports safe slicing operations with bounds checking.
 */
public class BytesRef implements Cloneable {

    /**
     * An empty byte array used as default value.
     */
    public static final byte[] EMPTY_BYTES = new byte[0];

    /**
     * The underlying byte array storage.
     */
    public byte[] bytes;

    /**
     * Starting offset in the bytes array.
     */
    public int offset;

    /**
     * Length of the slice.
     */
    public int length;

    /**
     * Constructs a BytesRef with specified byte slice.
     * @param bytes Source byte array
     * @param offset Starting position in the array
     * @param length Number of bytes to include
     */
    public BytesRef(byte[] bytes, int offset, int length) {
        // Accepted slices need non-null bytes, offset >= 0, length >= 0 and offset + length <=
        // bytes.length. An empty slice at offset == bytes.length passes, and null bytes are
        // reported as length 0.
        if(length < 0 || bytes == null || offset < 0 || offset + length > bytes.length) {
            String err = String.format("bytes length[%d] offset[%d], length[%d] is illegal",
                    bytes == null ? 0 : bytes.length, offset, length);
            DmpLog.error("BytesRef", err);
            throw new InternalSearchException(err, 38);
        }
        // The array is kept by reference, not copied, so later writes to the caller's array show
        // through this slice.
        this.bytes = bytes;
        this.offset = offset;
        this.length = length;
    }

    /**
     * Constructs an empty BytesRef referencing EMPTY_BYTES.
     */
    public BytesRef() {
        // Every empty ref shares EMPTY_BYTES; with length 0, nothing can be written through it.
        this(EMPTY_BYTES, 0, 0);
    }

    /**
     * Creates a shallow copy of this BytesRef.
     * @return Cloned BytesRef instance sharing the same underlying data
     */
    @Override
    public BytesRef clone() {
        // The copy shares the same array and runs the bounds check again. It does not call
        // super.clone, so subclasses get back a plain BytesRef.
        return new BytesRef(bytes, offset, length);
    }

    /**
     * Returns the underlying byte array.
     * @return Internal byte storage
     */
    public byte[] getBytes() {
        return bytes;
    }

    /**
     * Returns the slice length.
     * @return Number of bytes in the slice
     */
    public int getLength() {
        return length;
    }

    /**
     * Returns the starting offset.
     * @return Slice start position
     */
    public int getOffset() {
        return offset;
    }

    /**
     * Updates the internal range of BytesRef with new byte array, offset, and length.
     * This method performs boundary checking to ensure the new range is valid within the provided bytes array.
     *
     * @param bytes The new byte array to reference. Must not be null and must have sufficient length for offset+length.
     * @param offset The starting position in the bytes array. Must be non-negative.
     * @param length The number of bytes to include. Must be non-negative.
     *
     * @throws InternalSearchException if any of the following conditions are met:
     *         - length is negative
     *         - bytes array is null
     *         - offset is negative
     *         - offset + length exceeds bytes array length
     *
     */
    public void setRange(byte[] bytes, int offset, int length) {
        // The check runs before any assignment, so a rejected range leaves the previous bytes,
        // offset and length unchanged.
        if (length < 0 || bytes == null || offset < 0 || offset + length > bytes.length) {
            String err = String.format("bytes length[%d] offset[%d], length[%d] is illegal",
                    bytes == null ? 0 : bytes.length, offset, length);
            DmpLog.error("BytesRef", err);
            throw new InternalSearchException(err, 38);
        }
        this.bytes = bytes;
        this.offset = offset;
        this.length = length;
    }
}

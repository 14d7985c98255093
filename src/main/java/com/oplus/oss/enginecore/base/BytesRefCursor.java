package com.oplus.oss.enginecore.base;

import com.oplus.oss.enginecore.storageengine.utils.VarIntCodec;

/**
 * A forward-only cursor over variable-length integers stored in a BytesRef.
 */
public class BytesRefCursor {

    /**
     * position is relative to bytesRef's offset; the absolute index into the array is position
     * plus that offset.
     */
    public BytesRef bytesRef;

    /**
     * Current read position
     */
    public int position;

    public int baseOffset;

    public BytesRefCursor(BytesRef bytesRef) {
        this.bytesRef = bytesRef;
        position = 0;
        baseOffset = 0;
    }

    /**
     * Returns the value at the current position minus the base offset.
     * When the cursor has been exhausted, returns Integer.MAX_VALUE.
     *
     * @return current value minus base offset. if no more value, return Integer.MAX_VALUE
     */
    public int getRemaining() {
        // Reads without advancing, so repeated calls return the same value. A stored 105 with
        // baseOffset 100 yields 5, and MAX_VALUE marks exhaustion.
        return isExhausted() ? Integer.MAX_VALUE :
            VarIntCodec.readVarInt(bytesRef.getBytes(),
                    position + bytesRef.getOffset()) - baseOffset;
    }

    /**
     *
     * @return 是否耗尽
     */
    public boolean isExhausted() {
        return position >= bytesRef.getLength();
    }

    /**
     *
     * @param target target num
     * @return first value not less than target; if exhausted, return max int value
     */
    public int seekAtLeast(int target) {
        int cursor;
        while (!isExhausted()) {
            cursor = getRemaining();
            // The cursor stays on the matching value rather than moving past it, so a repeat call
            // with the same target returns it again.
            if (target <= cursor) {
                return cursor;
            }

            advanceBlock();
        }

        // exhausted
        return Integer.MAX_VALUE;
    }

    /**
     * advance to the next value
     */
    public void advanceBlock() {
        // skipVarInt returns an absolute index; subtracting the offset turns it back into a
        // relative position.
        position = VarIntCodec.skipVarInt(bytesRef.getBytes(), position + bytesRef.getOffset()) - bytesRef.getOffset();
    }

    /**
     * set ref and reset position and base offset
     *
     * @param bytesRef bytes Ref
     */
    public void setBytesRef(BytesRef bytesRef) {
        // This also resets baseOffset to 0, so setBaseOffset must be called after setBytesRef, not
        // before.
        this.bytesRef = bytesRef;
        position = 0;
        baseOffset = 0;
    }

    /**
     * 设置从读取值中减去的基准偏移
     *
     * @param baseOffset base offset
     */
    public void setBaseOffset(int baseOffset) {
        this.baseOffset = baseOffset;
    }
}

/*
 * Immutable ScreenFlag that wraps one int, defaulting to 3. It compares by that int alone and
 * formats it with ScreenOrientationUtils in toString.
 */
package com.oplus.filemanager.simulateclick;

public final class ScreenOrientationFlag implements ScreenFlag {
    public final int flag;

    public ScreenOrientationFlag() {
        this(3);
    }

    public ScreenOrientationFlag(int flag) {
        this.flag = flag;
    }

    @Override
    public final int getFlag() {
        return this.flag;
    }

    @Override
    public final boolean equals(Object obj) {
        // Only another ScreenOrientationFlag with the same int is equal, even when a different
        // ScreenFlag type carries that value.
        return this == obj || ((obj instanceof ScreenOrientationFlag) && this.flag == ((ScreenOrientationFlag) obj).flag);
    }

    @Override
    public final int hashCode() {
        return Integer.hashCode(this.flag);
    }

    @Override
    public final String toString() {
        return "ScreenOrientationFlag(flag=" + ScreenOrientationUtils.formatOrientation(this.flag) + ")";
    }
}

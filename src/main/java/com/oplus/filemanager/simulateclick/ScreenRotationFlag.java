package com.oplus.filemanager.simulateclick;

/**
 * Immutable ScreenFlag that wraps one int, defaulting to 15. Equality and hashing use only that
 * int, and ScreenRotationUtils renders it for toString.
 */
public final class ScreenRotationFlag implements ScreenFlag {
    public final int flag;

    public ScreenRotationFlag() {
        this(15);
    }

    public ScreenRotationFlag(int flag) {
        this.flag = flag;
    }

    @Override
    public final int getFlag() {
        return this.flag;
    }

    @Override
    public final boolean equals(Object obj) {
        return this == obj || ((obj instanceof ScreenRotationFlag) && this.flag == ((ScreenRotationFlag) obj).flag);
    }

    @Override
    public final int hashCode() {
        return Integer.hashCode(this.flag);
    }

    @Override
    public final String toString() {
        return "ScreenRotationFlag(flag=" + ScreenRotationUtils.formatRotationFlags(this.flag) + ")";
    }
}

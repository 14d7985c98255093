/*
 * Immutable ScreenFlag that wraps one int, defaulting to 7. It has value equality on that int and
 * renders it through DisplayFlagCodec in toString.
 */
package com.oplus.filemanager.simulateclick;

public final class ScreenDisplayFlag implements ScreenFlag {
    public final int flag;

    public ScreenDisplayFlag() {
        this(7);
    }

    public ScreenDisplayFlag(int flag) {
        this.flag = flag;
    }

    @Override
    public final int getFlag() {
        return this.flag;
    }

    @Override
    public final boolean equals(Object obj) {
        // Equal only to another ScreenDisplayFlag holding the same int, so other ScreenFlag types
        // with the same value differ.
        return this == obj || ((obj instanceof ScreenDisplayFlag) && this.flag == ((ScreenDisplayFlag) obj).flag);
    }

    @Override
    public final int hashCode() {
        return Integer.hashCode(this.flag);
    }

    @Override
    public final String toString() {
        return "ScreenDisplayFlag(flag=" + DisplayFlagCodec.formatDisplayFlags(this.flag) + ")";
    }
}

/*
 * Contract for screen flag wrappers, each exposing a single int through getFlag.
 */
package com.oplus.filemanager.simulateclick;

public interface ScreenFlag {
    public abstract int getFlag();
}

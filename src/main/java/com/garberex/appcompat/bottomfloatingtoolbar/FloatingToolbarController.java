/*
 * Declares optional controller hooks for binding, unbinding, attach-state changes and bounds
 * updates; each default does nothing, so implementers override only what they need.
 */
package com.garberex.appcompat.bottomfloatingtoolbar;

public interface FloatingToolbarController {
    default void unbindController() {
    };

    default void bindController() {
    };

    default void updateAttachState(boolean attached, boolean animate) {
    };

    default void updateRealBounds(int left, int top, int right, int bottom, boolean animate) {
    };
}

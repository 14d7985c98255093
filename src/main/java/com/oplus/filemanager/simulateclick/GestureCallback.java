/*
 * Gesture result callback that only passes completion and cancellation on to the base class,
 * adding no behavior of its own.
 */
package com.oplus.filemanager.simulateclick;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;

public final class GestureCallback extends AccessibilityService.GestureResultCallback {
    @Override
    public final void onCompleted(GestureDescription gestureDescription) {
        super.onCompleted(gestureDescription);
    }

    @Override
    public final void onCancelled(GestureDescription gestureDescription) {
        super.onCancelled(gestureDescription);
    }
}

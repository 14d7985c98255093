/*
 * Builds one JSON serializer instance and, in the constructor, registers the display, orientation,
 * rotation and accessibility action adapters on it.
 */
package com.oplus.filemanager.simulateclick;

import com.oplus.filemanager.simulateclick.engine.value.AccessibilityActionJsonAdapter;

import kotlin.Lazy;

public final class SimulateClickGson {
    public final com.google.gson.d gson = new com.google.gson.d();

    public SimulateClickGson() {
        DisplayFlagCodec.registerGsonAdapter(gson);
        ScreenOrientationUtils.registerAdapter(gson);
        ScreenRotationUtils.registerGsonAdapters(gson);
        // Reading this static field initializes AccessibilityActionJsonAdapter before the action
        // adapters are registered.
        Lazy actions = AccessibilityActionJsonAdapter.actionsByName;
        AccessibilityActions.registerAdapters(gson);
    }
}

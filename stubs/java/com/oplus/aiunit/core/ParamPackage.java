// Stand-in for the AI unit SDK's parameter bag (com.oplus.aiunit.core.ParamPackage).
package com.oplus.aiunit.core;

import android.os.Bundle;

public class ParamPackage {
    private final Bundle mParams = new Bundle();

    public void putInt(String key, int value) {
        mParams.putInt(key, value);
    }

    /** Puts a string parameter (the name the AI subsystem's request builder calls). */
    public void m(String key, String value) {
        mParams.putString(key, value);
    }

    /** Copies the parameters, as strings, into a frame. */
    public void copyTo(FramePackage frame) {
        for (String key : mParams.keySet()) {
            frame.setParam(key, String.valueOf(mParams.get(key)));
        }
    }
}

// Stand-in for the AI unit SDK's parameter bag (com.oplus.aiunit.core.ParamPackage).
package com.oplus.aiunit.core;

import android.os.Bundle;

public class ParamPackage {
    private final Bundle mParams = new Bundle();

    public void putInt(String key, int value) {
        mParams.putInt(key, value);
    }
}

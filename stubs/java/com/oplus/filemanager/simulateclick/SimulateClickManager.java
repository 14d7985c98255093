// Stand-in for the file manager's simulate-click SDK (com.oplus.filemanager.simulateclick.SimulateClickManager):
// it would drive another app's search through the file manager's click-script service. That
// service (the remote side) is absent on a plain device, so no script is found for any app and
// the callback is told so (false), which makes the caller open the app itself.
package com.oplus.filemanager.simulateclick;

import android.content.Context;
import java.util.function.Consumer;

public class SimulateClickManager {
    private final String mPackageName;
    private String mFileName;
    private Consumer<Boolean> mOnDetected;

    private SimulateClickManager(String packageName) {
        mPackageName = packageName;
    }

    public static SimulateClickManager callOnApp(String packageName) {
        return new SimulateClickManager(packageName);
    }

    public SimulateClickManager openSearchFile(String fileName) {
        mFileName = fileName;
        return this;
    }

    /** Called with whether a click script was found for the app (and started). */
    public SimulateClickManager onDetectedCallback(Consumer<Boolean> onDetected) {
        mOnDetected = onDetected;
        return this;
    }

    public void execute(Context context) {
        if (mOnDetected != null) mOnDetected.accept(false);
    }
}

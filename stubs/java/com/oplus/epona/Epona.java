// Stand-in for the Epona IPC framework's entry point (com.oplus.epona.Epona): only the context it
// holds, which is the application of this process (Epona is started from the application).
package com.oplus.epona;

import android.app.ActivityThread;
import android.content.Context;

public final class Epona {
    private Epona() {
    }

    public static Context getContext() {
        return ActivityThread.currentApplication();
    }
}

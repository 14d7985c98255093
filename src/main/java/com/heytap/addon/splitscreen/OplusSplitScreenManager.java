/*
 * Singleton facade for split-screen state that picks the platform manager once, by OS version: on
 * R and later it wraps the com.oplus manager, otherwise the ColorSplitScreenManager. On R, the
 * platform only sees a single Binder stub, created in the constructor. Registering an app observer
 * stores it in a field that the stub reads on each status callback, so the latest registered
 * observer receives the events. Before R, isInSplitScreenMode is the only query that answers, and
 * it returns false.
 */
package com.heytap.addon.splitscreen;

import com.color.splitscreen.ColorSplitScreenManager;
import com.heytap.addon.utils.VersionUtils;
import com.oplus.app.IOplusSplitScreenObserver;

public class OplusSplitScreenManager {
    /**
     * volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance.
     */
    private static volatile OplusSplitScreenManager sInstance;
    private com.oplus.splitscreen.OplusSplitScreenManager mOplusSplitScreenManager;
    private ColorSplitScreenManager mColorSplitScreenManager;
    private OplusSplitScreenObserver mOplusSplitScreenObserver;
    private IOplusSplitScreenObserver mIOplusSplitScreenObserver;

    private OplusSplitScreenManager(ColorSplitScreenManager colorSplitScreenManager) {
        this.mColorSplitScreenManager = colorSplitScreenManager;
    }

    private OplusSplitScreenManager(com.oplus.splitscreen.OplusSplitScreenManager oplusSplitScreenManager) {
        mOplusSplitScreenManager = oplusSplitScreenManager;
        // The bridge is created once per instance, so register and unregister pass the same Binder
        // object to the platform.
        mIOplusSplitScreenObserver = new IOplusSplitScreenObserver.Stub() {
            @Override
            public void onStatusChange(int state) {
                // Events that arrive before any observer is registered are dropped.
                if (mOplusSplitScreenObserver == null) {
                    return;
                }
                mOplusSplitScreenObserver.onStatusChange(state);
            }
        };
    }

    public static OplusSplitScreenManager getInstance() {
        if(sInstance == null) {
            synchronized (OplusSplitScreenManager.class) {
                // The second check under the lock stops two threads that both saw null from
                // building two instances.
                if(sInstance == null) {
                    if (VersionUtils.greaterOrEqualsToR()) {
                        sInstance = new OplusSplitScreenManager(com.oplus.splitscreen.OplusSplitScreenManager.getInstance());
                    } else {
                        sInstance = new OplusSplitScreenManager(ColorSplitScreenManager.getInstance());
                    }
                }
            }
        }
        return sInstance;
    }

    public boolean isInSplitScreenMode(){
        boolean result = false;
        if (VersionUtils.greaterOrEqualsToR()) {
            result = mOplusSplitScreenManager.isInSplitScreenMode();
        }
        return result;
    }
    public void registerSplitScreenObserver(OplusSplitScreenObserver observer) {
        if (observer == null) {
            return;
        }
        // Overwrites any earlier observer, since the shared stub forwards to only this one.
        mOplusSplitScreenObserver = observer;
        if(VersionUtils.greaterOrEqualsToR()) {
            if (mIOplusSplitScreenObserver != null) {
                mOplusSplitScreenManager.registerSplitScreenObserver(mIOplusSplitScreenObserver);
            }
        }
    }

    public boolean unregisterSplitScreenObserver(OplusSplitScreenObserver observer){
        if (observer == null) {
            return false;
        }
        boolean result = false;
        if(VersionUtils.greaterOrEqualsToR()) {
           // The argument is only checked for null; the platform is asked to unregister the shared
           // stub whatever observer is passed.
           if (mIOplusSplitScreenObserver != null)
           result = mOplusSplitScreenManager.unregisterSplitScreenObserver(mIOplusSplitScreenObserver);
        }
        return result;
    }
}

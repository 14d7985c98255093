/*
 * Exposes game-state callbacks and the supported game package list from OifaceManager when
 * VersionUtils.greaterOrEqualsToR() is true. Otherwise it logs and answers with an empty string or
 * false. getInstance() creates one shared instance, which holds a null manager on the non-R
 * branch. registerOifaceCallback stores the caller's callback and then registers an internal
 * binder stub. That stub's gameStateChange forwards to whichever OplusOifaceCallBack was stored
 * last.
 */
package com.heytap.addon.oiface;

import android.util.Log;

import com.heytap.addon.utils.VersionUtils;
import com.oplus.oiface.IOIfaceCallback;
import com.oplus.oiface.OifaceManager;

public class OplusOiFaceManager {

    private static final String TAG = "OplusOiFaceManager";

    private static OplusOiFaceManager sInstance;

    /**
     * Null when the instance was created on the non-R branch; every use of it sits behind the same
     * check.
     */
    private OifaceManager mOifaceManager = null;

    private OplusOifaceCallBack mOplusOifaceCallBack = null;

    private OplusOiFaceManager(OifaceManager manager) {
        mOifaceManager = manager;
    }

    /**
     * Returns the single instance of this class, creating it if necessary.
     *
     * @param context value passed on to {@link OifaceManager#getInstance(String)}
     */
    public static OplusOiFaceManager getInstance(String context) {
        // The first call fixes the instance, so the context argument of later calls is ignored.
        synchronized (OplusOiFaceManager.class) {
            if (sInstance == null) {
                if (VersionUtils.greaterOrEqualsToR()) {
                    sInstance = new OplusOiFaceManager(
                            OifaceManager.getInstance(context));
                } else {
                    sInstance = new OplusOiFaceManager(null);
                }
            }

            return sInstance;
        }
    }

    /**
     * One stub per instance is handed to the manager. It reads mOplusOifaceCallBack at call time,
     * so a newly registered callback takes effect through the same stub.
     */
    private IOIfaceCallback mIofaceCallBack = new IOIfaceCallback.Stub() {
        @Override
        public void gameStateChange(String pkgName, int active) {
            if (VersionUtils.greaterOrEqualsToR()) {
                mOplusOifaceCallBack.gameStateChange(pkgName, active);
            }
        }
    };

    public String getSupportGameRoundPackages() {
        if (VersionUtils.greaterOrEqualsToR()) {
            return mOifaceManager.getSupportGameStartPackage();
        }
        Log.i(TAG, "getSupportGameRoundPackages(), version below R, not support");
        // On this branch callers get an empty string rather than null.
        return "";
    }

    public boolean registerOifaceCallback(OplusOifaceCallBack cb) {
        // Stored before the version check, so the callback is kept even when registration is
        // unsupported and false is returned.
        mOplusOifaceCallBack = cb;
        if (VersionUtils.greaterOrEqualsToR()) {
            return mOifaceManager.registerOifaceCallback(mIofaceCallBack);
        }
        Log.i(TAG, "registerOifaceCallback(), version below R, not support");
        return false;
    }
}

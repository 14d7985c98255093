/*
 * Version-switching wrapper around the vendor window manager. The constructor creates one backing
 * object: android.view.OplusWindowManager on R and later, OppoWindowManager on Q,
 * IOppoWindowManagerImpl from N_MR1 up to Q, and none below that. isInputShow is the only method
 * with a branch for each of these; the others choose only between the R object and the Q object.
 * Observers are wrapped in version-specific adapters from IOplusWindowStateObserver, and
 * unregistering hands back the inner platform observer that the adapter exposes.
 */
package com.heytap.addon.view;

import android.os.RemoteException;
import android.util.Log;
import android.view.IOppoWindowManagerImpl;
import android.view.IOppoWindowStateObserver;
import android.view.OppoWindowManager;

import com.heytap.addon.utils.VersionUtils;

public class OplusWindowManager {

    private OppoWindowManager mManager;

    private IOppoWindowManagerImpl mIOppoWindowManager;

    private android.view.OplusWindowManager mOplusWindowManager;

    /**
     * Log tag for the errors caught in the constructor and in isInputShow.
     */
    private static String TAG = "OplusWindowManager";

    public OplusWindowManager() {
        if(VersionUtils.greaterOrEqualsToR()) {
            mOplusWindowManager = new android.view.OplusWindowManager();
        } else if (VersionUtils.greaterOrEqualsToQ()) {
            mManager = new OppoWindowManager();
        } else {
            // Below N_MR1 the thrown UnsupportedOperationException is caught and logged right
            // here, leaving all three backing fields null instead of failing construction.
            try {
                if (VersionUtils.greaterOrEqualsToN_MR1()) {
                    mIOppoWindowManager = new IOppoWindowManagerImpl();
                } else {
                    throw new UnsupportedOperationException();
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    public int getLongshotSurfaceLayerByType(int type) throws RemoteException {
        int result = 0;
        if(VersionUtils.greaterOrEqualsToR()) {
            result = mOplusWindowManager.getLongshotSurfaceLayerByType(type);
        } else {
            result = mManager.getLongshotSurfaceLayerByType(type);
        }
        return result;
    }

    public boolean isInputShow() throws RemoteException {
        boolean isInputShow = false;
        if(VersionUtils.greaterOrEqualsToR()) {
            isInputShow = mOplusWindowManager.isInputShow();
        } else if (VersionUtils.greaterOrEqualsToQ()) {
            isInputShow = mManager.isInputShow();
        } else {
            // Failures on the oldest path, including the case below N_MR1, are logged, and the
            // method returns false rather than throwing.
            try {
                if (VersionUtils.greaterOrEqualsToN_MR1()) {
                    isInputShow = mIOppoWindowManager.isInputShow();
                } else {
                    throw new UnsupportedOperationException();
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
        return isInputShow;
    }

    public void registerOplusWindowStateObserver(IOplusWindowStateObserver stateObserver) throws RemoteException {
        if(VersionUtils.greaterOrEqualsToR()) {
            // Wrapping the observer in the R adapter lets the platform call back into the app's
            // observer through the platform interface.
            mOplusWindowManager.registerOplusWindowStateObserver(new IOplusWindowStateObserver.IOplusWindowStateObserverRImpl(stateObserver));
        } else {
            mManager.registerOppoWindowStateObserver(new IOplusWindowStateObserver.IOplusWindowStateObserverQImpl(stateObserver));
        }
    }

    public void requestKeyguard(String tag) throws RemoteException {
        if (VersionUtils.greaterOrEqualsToR()) {
            mOplusWindowManager.requestKeyguard(tag);
        } else {
            mManager.requestKeyguard(tag);
        }
    }

    public void unregisterOplusWindowStateObserver(IOplusWindowStateObserver stateObserver) throws RemoteException {
        if(VersionUtils.greaterOrEqualsToR()) {
             // The object from getWindowStateObserver is cast to the R platform type, so the
             // argument must expose such an observer here; the platform then matches it against
             // the one it holds.
             android.view.IOplusWindowStateObserver observer = (android.view.IOplusWindowStateObserver)stateObserver.getWindowStateObserver();
            mOplusWindowManager.unregisterOplusWindowStateObserver(observer);
        } else {
             // Same as the R branch, but with the Q observer interface type.
             IOppoWindowStateObserver observer = (IOppoWindowStateObserver)stateObserver.getWindowStateObserver();
            mManager.unregisterOppoWindowStateObserver(observer);
        }
    }
}

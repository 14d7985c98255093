/*
 * Adapts client input-event handling to whichever of two binder callback stub types the version
 * check selects. A subclass of Stub implements onInputEvent. Its constructor creates one inner
 * stub that forwards each incoming event to that method. The two getters let IOplusExService hand
 * the matching stub to the system service.
 */
package com.heytap.addon.os;

import android.os.IOppoExInputCallBack;
import android.os.RemoteException;
import android.view.InputEvent;

import com.heytap.addon.utils.VersionUtils;

public abstract class IOplusExInputCallBack {

    private android.os.IOplusExInputCallBack.Stub mIOplusExInputCallBack;

    private IOppoExInputCallBack.Stub mIOppoExInputCallBack;

    public abstract static class Stub extends IOplusExInputCallBack {

        /**
         * Creates only the stub for the current side. Each getter returns the stub made by this
         * instance, or null if none was made for that side.
         */
        public Stub() {
            if (VersionUtils.greaterOrEqualsToR()) {
                super.mIOplusExInputCallBack = new android.os.IOplusExInputCallBack.Stub() {
                    @Override
                    public void onInputEvent(InputEvent inputEvent) throws RemoteException {
                        // Forwards the event unchanged to the subclass implementation, and any
                        // RemoteException it throws propagates out of the inner stub.
                        Stub.this.onInputEvent(inputEvent);
                    }
                };
            } else {
                super.mIOppoExInputCallBack = new IOppoExInputCallBack.Stub() {
                    @Override
                    public void onInputEvent(InputEvent inputEvent) throws RemoteException {
                        Stub.this.onInputEvent(inputEvent);
                    }
                };
            }
        }
    }

    public android.os.IOplusExInputCallBack.Stub getIOplusExInputCallBack() {
        return mIOplusExInputCallBack;
    }

    public IOppoExInputCallBack.Stub getIOppoExInputCallBack() {
        return mIOppoExInputCallBack;
    }

    /**
     * Implemented by subclasses of Stub and called once for each event delivered to the inner stub
     * this instance created.
     */
    public abstract void onInputEvent(InputEvent inputEvent) throws RemoteException;
}

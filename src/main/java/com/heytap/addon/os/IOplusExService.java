/*
 * Wraps one of two system input services behind instance methods that register or unregister an
 * IOplusExInputCallBack. Stub.asInterface converts the binder into the interface the version check
 * selects and stores it in a static field. It then returns a new wrapper that reads that field.
 * asInterface must therefore run before any other method, and each method passes the callback's
 * stub for the same side.
 */
package com.heytap.addon.os;

import android.os.IBinder;
import android.os.IOppoExService;
import android.os.RemoteException;

import com.heytap.addon.utils.VersionUtils;

public class IOplusExService {

    /**
     * Static, so every wrapper uses whatever the latest asInterface call stored on this branch,
     * not the binder it was created from.
     */
    private static android.os.IOplusExService sIOplusExService;

    private static IOppoExService sIOppoExService;


    public static class Stub {
        /**
         * Overwrites the shared static interface on every call, which also changes the target of
         * wrappers returned earlier.
         */
        public static IOplusExService asInterface(IBinder service) {
            if (VersionUtils.greaterOrEqualsToR()) {
                sIOplusExService = android.os.IOplusExService.Stub.asInterface(service);
            } else {
                sIOppoExService = IOppoExService.Stub.asInterface(service);
            }
            return new IOplusExService();
        }
    }

    public boolean registerInputEvent(IOplusExInputCallBack clientInputCB) throws RemoteException {
        if (VersionUtils.greaterOrEqualsToR()) {
            // getIOplusExInputCallBack() is non-null only if the callback's Stub was constructed
            // under the same check.
            return sIOplusExService.registerInputEvent(clientInputCB.getIOplusExInputCallBack());
        }
        return sIOppoExService.registerInputEvent(clientInputCB.getIOppoExInputCallBack());
    }

    public boolean registerRawInputEvent(IOplusExInputCallBack clientInputCB) throws RemoteException {
        if (VersionUtils.greaterOrEqualsToR()) {
            return sIOplusExService.registerRawInputEvent(clientInputCB.getIOplusExInputCallBack());
        }
        return sIOppoExService.registerRawInputEvent(clientInputCB.getIOppoExInputCallBack());
    }

    public void unregisterInputEvent(IOplusExInputCallBack clientInputCB) throws RemoteException {
        if (VersionUtils.greaterOrEqualsToR()) {
            sIOplusExService.unregisterInputEvent(clientInputCB.getIOplusExInputCallBack());
        } else {
            sIOppoExService.unregisterInputEvent(clientInputCB.getIOppoExInputCallBack());
        }
    }
}

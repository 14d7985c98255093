// Stand-in for the vendor wrapper of the service manager (com.oplus.wrapper.os.ServiceManager):
// looks the service up in Android's own android.os.ServiceManager (null when it is absent).
package com.oplus.wrapper.os;

import android.os.IBinder;

public class ServiceManager {
    public static IBinder checkService(String name) {
        return android.os.ServiceManager.checkService(name);
    }
}

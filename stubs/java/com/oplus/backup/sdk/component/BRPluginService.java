// Stand-in for the backup host's plugin service (com.oplus.backup.sdk.component.BRPluginService):
// the service the backup app binds to reach the app's plugins. The backup app (the remote side)
// is absent on a plain device; the service answers binds with no interface.
package com.oplus.backup.sdk.component;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class BRPluginService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

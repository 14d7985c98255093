// Stand-in for the vendor background-freeze service (com.oplus.app.OplusHansFreezeManager): plain
// Android freezes no app, so it keeps the requested delay/keep state here and confirms each
// request to the caller's connection at once.
package com.oplus.app;

import android.content.Context;
import android.os.RemoteException;
import android.os.SystemClock;

public class OplusHansFreezeManager {
    private static final OplusHansFreezeManager INSTANCE = new OplusHansFreezeManager();
    private long mDelayUntil;

    public static OplusHansFreezeManager getInstance() {
        return INSTANCE;
    }

    /** The delay still granted to this app, in ms (0 when none). */
    public synchronized long getFrozenDelayTime(Context context) {
        return Math.max(0, mDelayUntil - SystemClock.elapsedRealtime());
    }

    public void requestFrozenDelay(Context context, long delayMs, String reason, IOplusProtectConnection connection) {
        synchronized (this) {
            mDelayUntil = SystemClock.elapsedRealtime() + delayMs;
        }
        confirm(connection);
    }

    public synchronized void cancelFrozenDelay(Context context) {
        mDelayUntil = 0;
    }

    public void keepBackgroundRunning(Context context, String reason, boolean keep, IOplusProtectConnection connection) {
        confirm(connection);
    }

    private static void confirm(IOplusProtectConnection connection) {
        if (connection == null) return;
        try {
            connection.onSuccess();
        } catch (RemoteException ignored) {
        }
    }
}

// Stand-in for the system update (SAU) service client (com.valberen.sau.common.client.SauUpdateClient).
// The update service is a system app that is absent on a plain device, so every check answers that
// no new package is available.
package com.valberen.sau.common.client;

import android.content.Context;

public class SauUpdateClient {
    public static final int RESULT_NO_UPDATE = 0;
    private final Context mContext;
    private final BaseDataresUpdateObserver mDataresObserver;

    private SauUpdateClient(Context context, BaseDataresUpdateObserver dataresObserver) {
        mContext = context;
        mDataresObserver = dataresObserver;
    }

    public static SauUpdateClient forDataresUpdate(Context context, BaseDataresUpdateObserver observer) {
        return new SauUpdateClient(context, observer);
    }

    public static SauUpdateClient forAppUpdate(Context context, BaseAppUpdateObserver observer) {
        return new SauUpdateClient(context, null);
    }

    void checkDataresUpdate(String code) {
        if (mDataresObserver != null) mDataresObserver.onDataresCheckUpdateResult(code, RESULT_NO_UPDATE);
    }
}

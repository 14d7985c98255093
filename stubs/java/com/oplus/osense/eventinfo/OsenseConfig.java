// Stand-in for the vendor event config (com.oplus.osense.eventinfo.OsenseConfig): one event type
// with its options.
package com.oplus.osense.eventinfo;

import android.os.Bundle;

public class OsenseConfig {
    private final int mEventType;
    private final Bundle mExtra;

    public OsenseConfig(int eventType, Bundle extra) {
        mEventType = eventType;
        mExtra = extra;
    }
}

// Stand-in for the vendor scene/load event service client (com.oplus.osense.OsenseResEventClient):
// plain Android sends no scene or CPU-load events, so it keeps the registrations and reports
// success; the callbacks are never called.
package com.oplus.osense;

import com.oplus.osense.eventinfo.EventConfig;
import com.oplus.osense.eventinfo.OsenseEventCallback;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OsenseResEventClient {
    private static final OsenseResEventClient INSTANCE = new OsenseResEventClient();
    private final Map<OsenseEventCallback, EventConfig> mCallbacks = new ConcurrentHashMap<>();

    public static OsenseResEventClient getInstance() {
        return INSTANCE;
    }

    /** Registers the callback for the events of the config; 0 = registered. */
    public int registerEventCallback(OsenseEventCallback callback, EventConfig config) {
        mCallbacks.put(callback, config);
        return 0;
    }

    public int unregisterEventCallback(OsenseEventCallback callback) {
        mCallbacks.remove(callback);
        return 0;
    }
}

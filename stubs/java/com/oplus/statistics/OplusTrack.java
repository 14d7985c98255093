// Stand-in for the vendor analytics uploader (com.oplus.statistics.OplusTrack): a device service
// that is absent here, so events go to the Android log (tag "OplusTrack") instead of an upload.
package com.oplus.statistics;

import android.content.Context;
import android.util.Log;
import java.util.Map;

public class OplusTrack {
    private static final String TAG = "OplusTrack";

    public static void init(Context context, OTrackConfig config) {
    }

    public static boolean onCommon(Context context, String logTag, String eventId, Map<String, String> data) {
        Log.d(TAG, logTag + "/" + eventId + " " + data);
        return true;
    }
}

// Stand-in for the AI unit SDK's model downloader (com.oplus.aiunit.download.api.DownloadApi). The
// models belong to the device's AI unit service, absent here; the stand-in units need no model, so
// a download of a scene completes at once (nothing to fetch) and is reported to its listener.
package com.oplus.aiunit.download.api;

import android.content.Context;
import com.oplus.aiunit.download.core.DownloadListener;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadApi {
    private static final Map<String, DownloadListener> LISTENERS = new ConcurrentHashMap<>();

    public static void registerListener(Context context, String scene, DownloadListener listener) {
        LISTENERS.put(scene, listener);
    }

    public static void unregisterListener(String scene) {
        LISTENERS.remove(scene);
    }

    /** Whether model downloads may run (network, user setting): nothing stands in the way here. */
    public static boolean isDownloadAllowed(Context context) {
        return true;
    }

    public static boolean isDownloading(String scene) {
        return false;
    }

    public static void startDownload(Context context, DownloadRequest request) {
        DownloadListener listener = LISTENERS.getOrDefault(request.getSceneName(), request.getListener());
        if (listener != null) {
            listener.onPrepare(0, 0);
            listener.onStart(0, 0);
            listener.onSuccess(0, 0, false);
        }
    }

    public static void cancelDownload(String scene) {
        DownloadListener listener = LISTENERS.remove(scene);
        if (listener != null) listener.onCancel();
    }
}

// Stand-in for the AI unit SDK download entry as the app calls it (com.oplus.aiunit.download.api.a):
// c(context) whether downloads can run, d(name) whether one runs, g(context, request) starts one,
// a(name) cancels it, f(name) drops its state. Delegates to the DownloadApi stand-in.
package com.oplus.aiunit.download.api;

import android.content.Context;

public class a {
    public static boolean c(Context context) {
        return context != null;
    }

    public static boolean d(String detectName) {
        return DownloadApi.isDownloading(detectName);
    }

    public static void a(String detectName) {
        DownloadApi.cancelDownload(detectName);
    }

    public static void f(String detectName) {
        DownloadApi.unregisterListener(detectName);
    }

    public static void g(Context context, c request) {
        // Units run in process, so there is nothing to fetch: the request completes at once.
        com.oplus.aiunit.download.core.e listener = request.listener();
        if (listener != null) {
            listener.onStart(0L, 0L);
            listener.onSuccess(0L, 0L, false);
            listener.onInstall();
        }
    }
}

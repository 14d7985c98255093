// Stand-in for the AI unit SDK's model download kind (com.oplus.aiunit.core.data.DownloadType).
package com.oplus.aiunit.core.data;

public enum DownloadType {
    DOWNLOAD_NONE, DOWNLOAD_NEW, DOWNLOAD_LOST;

    /** The kind for its code (its position); an unknown code is DOWNLOAD_NONE. */
    public static DownloadType getDownloadType(int code) {
        DownloadType[] all = values();
        return code >= 0 && code < all.length ? all[code] : DOWNLOAD_NONE;
    }
}

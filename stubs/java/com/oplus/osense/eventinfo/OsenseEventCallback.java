// Stand-in for the vendor scene-event callback (com.oplus.osense.eventinfo.OsenseEventCallback).
package com.oplus.osense.eventinfo;

public interface OsenseEventCallback {
    default void onEventSceneChanged(OsenseEventResult result) {
    }
}

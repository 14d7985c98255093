// Stand-in for the vendor app-lock service (com.oplus.app.OPlusAccessControlManager): plain Android
// has no hidden or encrypted apps, so every category answers with no packages.
package com.oplus.app;

import java.util.HashMap;
import java.util.Map;

public class OPlusAccessControlManager {
    public static final int USER_CURRENT = -2;
    private static final OPlusAccessControlManager INSTANCE = new OPlusAccessControlManager();

    public static OPlusAccessControlManager getInstance() {
        return INSTANCE;
    }

    /** Package name to flag for the apps of the given category ("type_hide", "type_encrypt"). */
    public Map<String, Integer> getAccessControlAppsInfo(String type, int userId) {
        return new HashMap<>();
    }
}

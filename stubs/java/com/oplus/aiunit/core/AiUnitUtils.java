// Stand-in for the AI unit SDK's service checks (com.oplus.aiunit.core.AiUnitUtils): the device's AI
// unit service is absent, so it declares none of its numbered features.
package com.oplus.aiunit.core;

import android.content.Context;

public class AiUnitUtils {
    public static boolean hasFeature(Context context, int feature) {
        return false;
    }
}

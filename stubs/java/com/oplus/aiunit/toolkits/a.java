// Stand-in for the AI unit SDK toolkit entry as the app calls it (com.oplus.aiunit.toolkits.a):
// g(context, detectName) reports the state of one unit. Units run in process here (see AiToolkit),
// so a supported unit is available with state 1 and needs no download.
package com.oplus.aiunit.toolkits;

import android.content.Context;

public class a {
    public static com.oplus.aiunit.core.data.a g(Context context, String detectName) {
        return new com.oplus.aiunit.core.data.a(AiToolkit.isDetectSupported(context, detectName));
    }
}

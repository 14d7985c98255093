// Stand-in for the vendor standard-id SDK entry (com.oplus.stdid.sdk.a, names as the SDK ships them):
// a device id service absent here, so no id is returned and callers use their own fallback.
package com.oplus.stdid.sdk;

import android.content.Context;

public class a {
    /** Binds the id service (nothing to bind here). */
    public static void d(Context context) {
    }

    /** The id of the given kind, or null when the service gives none. */
    public static com.oplus.stdid.bean.a c(Context context, com.oplus.stdid.bean.a kind) {
        return null;
    }
}

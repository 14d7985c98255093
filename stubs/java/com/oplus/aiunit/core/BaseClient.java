// Stand-in for the AI unit SDK's client base of the newer clients (com.oplus.aiunit.core.BaseClient):
// an AiClient over a BaseDetector (see AiClient for what runs where).
package com.oplus.aiunit.core;

import android.content.Context;
import com.oplus.aiunit.core.base.BaseAiUnit;
import com.oplus.aiunit.core.base.BaseDetector;
import com.oplus.aiunit.core.base.OutputSlot;

public class BaseClient<I extends BaseAiUnit, O extends OutputSlot> extends AiClient<I, O> {
    /** One request against the unit; failure() answers when it cannot run. */
    public interface Action<T> extends AiClient.Action<T> {
    }

    public BaseClient(Context context, BaseDetector<I, O> detector, String tag) {
        super(context, detector, tag);
    }

    @Override
    public BaseDetector<I, O> getDetector() {
        return (BaseDetector<I, O>) super.getDetector();
    }
}

// Stand-in for the AI unit SDK's unit lifecycle callback (com.oplus.aiunit.core.callback.ServiceLifecycle).
package com.oplus.aiunit.core.callback;

import com.oplus.aiunit.core.data.AIConfig;

public interface ServiceLifecycle {
    void onStart(AIConfig config);

    void onOneDestroy(AIConfig config);

    void onAllDestroy(String detectName);

    void onOneFail(AIConfig config, int err, String msg);

    void onAllFail(String detectName, int err, String msg);
}

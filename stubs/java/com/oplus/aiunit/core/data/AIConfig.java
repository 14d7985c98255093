// Stand-in for the AI unit SDK's unit config (com.oplus.aiunit.core.data.AIConfig): names the
// detector a lifecycle callback is about.
package com.oplus.aiunit.core.data;

public class AIConfig {
    private final String mDetectName;

    public AIConfig(String detectName) {
        mDetectName = detectName;
    }

    public String getDetectName() {
        return mDetectName;
    }
}

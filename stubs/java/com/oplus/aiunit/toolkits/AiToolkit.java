// Stand-in for the AI unit SDK's toolkit (com.oplus.aiunit.toolkits.AiToolkit): capability, scene and
// configuration queries of the device's AI unit service. That service is absent here; its units run
// in process (com.oplus.aiunit.core.LocalUnits and the embedding detector), so those units are
// supported and available (state 1), need no model download and no sign-in, and their
// configuration is current; other units are unsupported (state 0).
package com.oplus.aiunit.toolkits;

import android.content.Context;
import android.os.Bundle;
import com.oplus.aiunit.core.LocalUnits;
import com.oplus.aiunit.core.callback.ServiceStatus;
import com.oplus.aiunit.core.data.DetectInfo;
import com.oplus.aiunit.core.data.SceneData;
import com.oplus.aiunit.core.data.SimpleUnitInfo;
import com.oplus.aiunit.toolkits.callback.OutcomeCallback;
import com.oplus.aiunit.toolkits.callback.ResultCallback;
import com.oplus.aiunit.toolkits.callback.StatusCallback;
import java.util.ArrayList;

public class AiToolkit {
    public static final int STATE_AVAILABLE = 1;
    public static final int STATE_UNSUPPORTED = 0;
    private static final long UNIT_VERSION = 1;
    private static volatile long sConfigUpdateTime = -1;

    /** Whether the device's AI unit service is there at all: its stand-in always is. */
    public static boolean isAiUnitSupported(Context context) {
        return true;
    }

    /** Connects to the AI unit service: its stand-in runs in process, so it is connected at once. */
    public static void connect(Context context, ServiceStatus callback, boolean foreground) {
        if (callback != null) callback.onServiceConnect();
    }

    public static boolean isDetectSupported(Context context, String detectName) {
        return LocalUnits.isSupported(detectName);
    }

    public static boolean isDetectAvailable(Context context, String detectName) {
        return isDetectSupported(context, detectName);
    }

    public static int getDetectState(Context context, String detectName) {
        return isDetectSupported(context, detectName) ? STATE_AVAILABLE : STATE_UNSUPPORTED;
    }

    public static DetectInfo getDetectInfo(Context context, String detectName) {
        boolean supported = isDetectSupported(context, detectName);
        ArrayList<SimpleUnitInfo> units = new ArrayList<>();
        units.add(new SimpleUnitInfo(detectName, supported, !supported, getDetectState(context, detectName), UNIT_VERSION));
        return new DetectInfo(detectName, units);
    }

    /** The model scene: supported, nothing to download (the stand-in units need no model). */
    public static SceneData getSceneData(Context context, String sceneName) {
        Bundle bundle = new Bundle();
        bundle.putString("package::scene_name", sceneName);
        bundle.putInt("ai::key::scene_support", 1);
        bundle.putInt("ai::key::scene_download_type", 0);
        return new SceneData().fromBundle(bundle);
    }

    /** Whether every scene's model is on the device: the stand-in units need none. */
    public static boolean isSceneModelReady(Context context) {
        return true;
    }

    /** When the units' configuration was last updated in this process (ms), -1 if never. */
    public static long getConfigurationUpdateTime(Context context) {
        return sConfigUpdateTime;
    }

    /** Asks for the configuration to be refreshed: in process it is current at once (1 = done). */
    public static boolean requestConfigurationUpdate(Context context, ResultCallback callback) {
        sConfigUpdateTime = System.currentTimeMillis();
        if (callback != null) callback.onResult(1);
        return true;
    }

    /** Checks the configuration and reports its status (1 = up to date) through onSwitch. */
    public static boolean checkConfigurationUpdate(Context context, boolean showUi, StatusCallback callback) {
        requestConfigurationUpdate(context, null);
        if (callback != null) callback.onSwitch(1);
        return true;
    }

    /** The unit's sign-in: the stand-in units need none, so it succeeds at once. */
    public static boolean registerAuthCallback(Context context, String detectName, OutcomeCallback callback) {
        if (callback != null) callback.onSuccess();
        return true;
    }

    /** The user's grant of the AI service: no grant page exists here, so no status changes are sent. */
    public static boolean registerStatusCallback(Context context, StatusCallback callback) {
        return true;
    }
}

/*
 * Tracks whether the device is under heavy load by listening to system scene events and folding
 * them into a static bit mask. init registers a callback only when the OS release version compares
 * at or above the target; otherwise nothing is registered and the mask stays 0. The callback sets
 * or clears one bit for the load level from event type 103, and one bit for event type 101 when
 * its scene is Camera or Game. isSystemHighLoad is true while any bit is set, so both conditions
 * must clear before it returns false.
 */
package com.oplus.oss.common.scene;

import android.os.BaseBundle;
import android.os.Bundle;

import androidx.annotation.Keep;

import com.oplus.os.OplusBuild;
import com.oplus.osense.OsenseResEventClient;
import com.oplus.osense.eventinfo.EventConfig;
import com.oplus.osense.eventinfo.OsenseConfig;
import com.oplus.osense.eventinfo.OsenseEventCallback;
import com.oplus.osense.eventinfo.OsenseEventResult;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.Version;

import java.util.HashSet;
import java.util.Locale;

@Keep
public class SystemLoadMonitor {
    private static final int CPU_LOAD_LEVEL_NORMAL = 1;
    private static final String KEY_CPU_LOAD_LEVEL = "level";
    private static final String KEY_SCENE = "scene";
    private static final String SCENE_CAMERA = "Camera";
    private static final String SCENE_GAME = "Game";
    private static final int STATE_CPU_HIGH_LOAD = 2;
    private static final int STATE_ENTER = 0;
    private static final int STATE_EXIT = 1;
    private static final int STATE_SPECIAL_SCENE = 4;
    private static final String TAG = "SystemLoadMonitor";
    private static final String TARGET_COLOR_OS_VERSION = "14.1.0";
    /**
     * Bit mask of active conditions: STATE_CPU_HIGH_LOAD is 2 and STATE_SPECIAL_SCENE is 4, so
     * both active gives 6. Updates take the class lock in writeState and removeState so concurrent
     * read-modify-write steps do not lose bits.
     */
    private static volatile int sState;
    /**
     * One field-held callback object serves both registration and unregistration, so the same
     * instance is passed to both.
     */
    @Keep
    private final OsenseEventCallback mOsenseEventCallback = new OsenseEventCallback() {

        @Override // com.oplus.osense.eventinfo.OsenseEventCallback
        @Keep
        public void onEventSceneChanged(OsenseEventResult osenseEventResult) {
            DmpLog.info(SystemLoadMonitor.TAG, String.format(Locale.getDefault(), "onEventSceneChanged,current event = %1d , state = %2d", Integer.valueOf(osenseEventResult.getEventType()), Integer.valueOf(osenseEventResult.getEventStateType())));
            BaseBundle extraData = osenseEventResult.getExtraData();
            // Events without extra data are only logged.
            if (extraData != null) {
                int eventType = osenseEventResult.getEventType();
                if (eventType != 101) {
                    if (eventType == 103) {
                        // A level above 1 sets the load bit; a level of 1 or less, or a missing
                        // key that defaults to 1, clears it.
                        if (extraData.getInt(SystemLoadMonitor.KEY_CPU_LOAD_LEVEL, SystemLoadMonitor.CPU_LOAD_LEVEL_NORMAL) > SystemLoadMonitor.CPU_LOAD_LEVEL_NORMAL) {
                            SystemLoadMonitor.enterState(SystemLoadMonitor.STATE_CPU_HIGH_LOAD);
                        } else {
                            SystemLoadMonitor.exitState(SystemLoadMonitor.STATE_CPU_HIGH_LOAD);
                        }
                    }
                } else if (extraData.getString(SystemLoadMonitor.KEY_SCENE, "").equals(SystemLoadMonitor.SCENE_CAMERA) || extraData.getString(SystemLoadMonitor.KEY_SCENE, "").equals(SystemLoadMonitor.SCENE_GAME)) {
                    // Only Camera and Game scenes reach here; any state type other than exit,
                    // including unexpected values, is treated as entering the scene.
                    int eventStateType = osenseEventResult.getEventStateType();
                    if (eventStateType == SystemLoadMonitor.STATE_ENTER) {
                        SystemLoadMonitor.enterState(SystemLoadMonitor.STATE_SPECIAL_SCENE);
                    } else if (eventStateType == SystemLoadMonitor.STATE_EXIT) {
                        SystemLoadMonitor.exitState(SystemLoadMonitor.STATE_SPECIAL_SCENE);
                    } else {
                        SystemLoadMonitor.enterState(SystemLoadMonitor.STATE_SPECIAL_SCENE);
                    }
                }
            }
        }
    };

    public static void exitState(int i) {
        removeState(i);
    }

    public static void enterState(int i) {
        writeState(i);
    }

    /**
     * The single instance is created when this holder class is first initialized, on the first
     * getInstance call.
     */
    public static final class InstanceHolder {
        public static final SystemLoadMonitor INSTANCE = new SystemLoadMonitor();

        public static SystemLoadMonitor getInstance() {
            return INSTANCE;
        }
    }

    private SystemLoadMonitor() {
    }

    private static SystemLoadMonitor getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * Subscribes to event types 103 and 101, both configs sharing one bundle with firstNotifyFlag
     * set to true.
     */
    private EventConfig getOSenseConfig() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("firstNotifyFlag", true);
        HashSet hashSet = new HashSet();
        hashSet.add(new OsenseConfig(103, bundle));
        hashSet.add(new OsenseConfig(101, bundle));
        EventConfig eventConfig = new EventConfig();
        eventConfig.setOsenseConfigSet(hashSet);
        return eventConfig;
    }

    public static void init() {
        String str = OplusBuild.VERSION.RELEASE;
        // Registration happens only when Version.compareTo returns zero or more against the
        // target; otherwise only a log line is written and the mask is never updated.
        if (new Version(str).compareTo(new Version(TARGET_COLOR_OS_VERSION)) >= 0) {
            getInstance().registerSceneEvent();
            return;
        }
        DmpLog.info(TAG, String.format("current color os version [%s] is too low,not supported!", str));
    }

    public static synchronized boolean isSystemHighLoad() {
        boolean z;
        synchronized (SystemLoadMonitor.class) {
            z = sState != 0;
        }
        return z;
    }

    private void registerSceneEvent() {
        DmpLog.info(TAG, String.format(Locale.getDefault(), "register scene event,result = %d", Integer.valueOf(OsenseResEventClient.getInstance().registerEventCallback(this.mOsenseEventCallback, getOSenseConfig()))));
    }

    private static synchronized void removeState(int i) {
        synchronized (SystemLoadMonitor.class) {
            // AND with the complement clears just one bit: with state 6, removing 2 leaves 4, so
            // the scene condition still reports high load.
            sState = (~i) & sState;
        }
    }

    /**
     * Removes the same callback instance that registerSceneEvent added.
     */
    private void unregisterSceneEvent() {
        OsenseResEventClient.getInstance().unregisterEventCallback(this.mOsenseEventCallback);
    }

    private static synchronized void writeState(int i) {
        synchronized (SystemLoadMonitor.class) {
            // OR makes entering idempotent: entering bit 4 twice leaves it set once, and a single
            // exit clears it.
            sState = i | sState;
        }
    }
}

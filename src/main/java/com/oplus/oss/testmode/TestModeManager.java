/*
 * Keeps a process-wide test-mode flag mirrored from the system setting com.dmp.testmode, and fires
 * BusinessTrigger when the mode is on. The constructor reads the setting and registers an observer
 * whose callback, onSettingChanged, updates the flag. setTestMode writes the setting when the
 * requested mode differs from the flag, and triggers directly otherwise.
 */
package com.oplus.oss.testmode;

import android.app.job.JobInfo;
import android.provider.Settings;

import com.oplus.oss.bussiness.BusinessTrigger;
import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.SettingObserver;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 测试模式管理类
 */
public class TestModeManager {
    /**
     * Tag passed to every DmpLog call in this class.
     */
    private static final String TAG = "TestModeManager";

    public static final TestModeManager INSTANCE = new TestModeManager();
    public static TestModeManager getInstance() {return INSTANCE;}

    public static final long minPeriodMillis = JobInfo.getMinPeriodMillis();

    public long getMinPeriodMillis() {return minPeriodMillis;}
    public final AtomicBoolean enabled = new AtomicBoolean(false);
    public SettingObserver<Boolean> settingObserver = null;
    public TestModeManager() {
        try {
            // A missing setting defaults to 0, which means disabled, and any nonzero value counts
            // as enabled. A failure here or during registration is only logged, which can leave
            // settingObserver null.
            enabled.set(Settings.System.getInt(ContextUtils.getContext().getContentResolver(), "com.dmp.testmode", 0) != 0);
            settingObserver = new SettingObserver<Boolean>(ContextUtils.getContext(), "com.dmp.testmode", false,
                    (value) -> onSettingChanged(value));
            settingObserver.register();
        } catch (Throwable t) {
            DmpLog.errorWithThrowable(TAG, "TestModeManager error", t);
        }
    }
    public boolean isEnabled() {return enabled.get();}

    //监听setting变化修改配置项
    public final void onSettingChanged(Boolean value) {
        if (enabled.get() != value) {
            DmpLog.info(TAG, "test Mode changed to " + value);
            enabled.set(value);
        }
        // Fires on every true notification, even when the flag was already true.
        if (value) {
            BusinessTrigger.trigger();
        }
    }
    //修改测试模式的接口
    public boolean setTestMode(boolean mode) {
        DmpLog.debug(TAG, "set test mode " + mode);
        if (enabled.get() != mode) {
            // This path neither updates enabled nor triggers; both happen only when
            // onSettingChanged runs.
            return Settings.System.putInt(ContextUtils.getContext().getContentResolver(), "com.dmp.testmode", mode ? 1 : 0);
        }
        BusinessTrigger.trigger();
        return true;
    }
}

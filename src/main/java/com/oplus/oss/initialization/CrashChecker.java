/*
 * Counts startups that did not reach the end of initialization, keeping the count in private
 * shared preferences. onAppStarted increments the count and onInitFinished resets it to zero, so
 * the count only grows across consecutive starts that end before init completes. At five or more,
 * it reports the count, tries to clear the app's user data and reports the result of that.
 */
package com.oplus.oss.initialization;

import android.content.Context;
import android.content.SharedPreferences;

import com.oplus.oss.common.eventtrack.BuriedManager;
import com.oplus.oss.common.eventtrack.BuriedModel;
import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.SysUtils;

public class CrashChecker {
    private static final String PREFS_NAME = "CrashChecker";
    private static final String KEY_CRASH_COUNT = "CrashCount";
    private static final String TAG = "CrashChecker";
    private static final int CRASH_COUNT_MAX = 5;

    public final int getCrashCount() {
        SharedPreferences preferences = ContextUtils.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return preferences.getInt(KEY_CRASH_COUNT, 0);
    }

    public final void saveCrashCount(int count) {
        SharedPreferences.Editor editor = ContextUtils.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt(KEY_CRASH_COUNT, count);
        editor.apply();
    }

    public void onAppStarted() {
        int count = getCrashCount();
        DmpLog.info(TAG, "onAppStarted crash count:" + count);
        // E.g. a stored 5 triggers the clear and then 6 is saved; only onInitFinished sets the
        // counter back to zero.
        if (count >= CRASH_COUNT_MAX) {
            String msg = TAG + "crash count:" + count;
            BuriedManager.getInstance().submit(BuriedModel.createCodedEvent(106,
                    1, msg, null, null, null));
            msg = TAG + "clear data failed, result:" + SysUtils.clearAppUserData();
            BuriedManager.getInstance().submit(BuriedModel.createCodedEvent(107,
                    1, msg, null, null, null));
        }
        saveCrashCount(count + 1);
    }

    public void onInitFinished() {
        DmpLog.info(TAG, "onInitFinished");
        saveCrashCount(0);
    }
}

package com.oplus.oss.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Process;

import androidx.work.WorkManager;

import com.oplus.oss.bussiness.framework.IndexDispatchTest;
import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.config.aisearch.AISearchSettingData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** DMPService's "analyse now" start: a start that could dispatch nothing does not block the next one. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowAiAskDevice.class, ShadowAllFilesAccess.class})
public class DMPServiceDispatchTest {

    @Test
    public void aStartThatDispatchedNothingLetsTheNextStartDispatch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        IndexDispatchTest.startApp(app);
        shadowOf(ContextUtils.getContext().getSystemService(BatteryManager.class))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        AISearchSettingData.INSTANCE.setUseAuthorization(true);
        AISearchSettingData.INSTANCE.setUserAgreeAgreement(true);
        AISearchSettingData.INSTANCE.setAskEnable(app, true);
        Intent start = new Intent(app, DMPService.class).putExtra("workType", "FOREGROUND_WORK").putExtra("isAiAsk", true);
        ServiceController<DMPService> service = Robolectric.buildService(DMPService.class, start).create();

        // the file resource (the only AI resource here) is refused without the all-files access
        allFilesAccess(app, AppOpsManager.MODE_IGNORED);
        service.startCommand(0, 1);
        settle();
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("file").get().isEmpty());

        allFilesAccess(app, AppOpsManager.MODE_ALLOWED);
        service.startCommand(0, 2);
        settle();
        assertFalse(WorkManager.getInstance(app).getWorkInfosForUniqueWork("file").get().isEmpty());
    }

    private static void allFilesAccess(Application app, int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), app.getPackageName(), mode);
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}

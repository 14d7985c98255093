package com.oplus.oss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;

import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.initialization.AppInitializer;
import com.oplus.oss.initialization.DmpApplication;
import com.oplus.oss.initialization.StartInitEngine;
import com.oplus.persona.common.context.AppContextHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

/**
 * The app's start: Robolectric builds the manifest's application (DmpApplication) and runs its onCreate,
 * which starts the init engine (CONFIG, DA, COMPONENTS, then BUSINESS). Prints what started.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(shadows = ShadowMainProcess.class)
public class AppStartTest {

    @Test
    public void appStartsFromItsManifest() throws Exception {
        newProcess();
        Application app = RuntimeEnvironment.getApplication();
        // persona's main-process parts look their process up in the running-process list
        ActivityManager.RunningAppProcessInfo main =
                new ActivityManager.RunningAppProcessInfo("com.oplus.dmp:main", Process.myPid(), null);
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(main));

        assertTrue(app instanceof DmpApplication);
        assertTrue(AppInitializer.getInstance().waitForAppReady());
        List<String> tasks = taskResults();
        for (long end = System.currentTimeMillis() + 5000; tasks.size() < 4 && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            tasks = taskResults();
        }
        // PersonaManager.init (BUSINESS) continues on the main thread
        shadowOf(Looper.getMainLooper()).idle();

        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES
                | PackageManager.GET_SERVICES | PackageManager.GET_RECEIVERS | PackageManager.GET_PROVIDERS);
        System.out.println("application " + app.getClass().getName() + " in process " + Application.getProcessName());
        tasks.sort((a, b) -> order(a) - order(b));
        tasks.forEach(task -> System.out.println("  task " + task));
        System.out.println("  resources " + ConfigManager.getInstance().getResourceList());
        System.out.println("  " + info.activities.length + " activities, " + info.services.length + " services, "
                + info.receivers.length + " receivers, " + info.providers.length + " providers in the manifest; "
                + shadowOf(app).getRegisteredReceivers().size() + " receivers registered at run time");
        System.out.println("  app ready: true");

        assertEquals(List.of("CONFIG init finish: true", "DA init finish: true", "COMPONENTS init finish: true",
                "BUSINESS init finish: true"), tasks);
        assertTrue(ConfigManager.getInstance().getResourceList().contains("calendar"));
        assertEquals(app, AppContextHolder.INSTANCE.getAppContext());
    }

    /**
     * A new process for the app: Robolectric shares one class loader between test classes, while the app looks
     * its process up once and starts its init engine once per process.
     */
    private static void newProcess() {
        ReflectionHelpers.setStaticField(ContextUtils.class, "processState", 0);
        AppInitializer initializer = AppInitializer.getInstance();
        ReflectionHelpers.setField(initializer, "initEngine", new StartInitEngine(null));
        ReflectionHelpers.setField(initializer, "appReady", null);
        ReflectionHelpers.setField(initializer, "initLatch", new CountDownLatch(1));
    }

    @After
    public void leaveMainProcess() {
        // the other tests run in the package-named process (1); set, not looked up again by the start's threads
        ReflectionHelpers.setStaticField(ContextUtils.class, "processState", 1);
    }

    private static List<String> taskResults() {
        return ShadowLog.getLogsForTag("DMP-WorkNode").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    private static int order(String task) {
        return List.of("CONFIG", "DA", "COMPONENTS", "BUSINESS").indexOf(task.substring(0, task.indexOf(' ')));
    }
}

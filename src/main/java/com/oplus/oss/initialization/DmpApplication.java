/*
 * Custom Application that sets up the process. attachBaseContext records the debuggable flag and
 * the context. onCreate counts main-process starts, initializes logging, exits on low storage,
 * sets the POI XML factory properties, starts AppInitializer and loads the address trie on a
 * background thread. It also supplies WorkManager's configuration, built with the debug flag
 * recorded at attach time. onTerminate unregisters through AppInitializer.onDestroy.
 */
package com.oplus.oss.initialization;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.Context;
import android.os.Process;
import android.util.Log;

import androidx.work.Configuration;

import com.oplus.oss.bussiness.framework.workmanager.WorkManagerConfiguration;
import com.oplus.oss.bussiness.gallery.location.AddressTrieStorage;
import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.DmpSettings;
import com.oplus.oss.common.utils.VersionManager;
import com.oplus.oss.config.aisearch.AISearchSettingData;
import com.oplus.oss.enginecore.storageengine.utils.StorageUtils;
import com.oplus.oss.util.DebugLogger;

import java.util.Objects;

/**
 * DmpApplication:
 * 该类负责对DmpApplication自定义Application初始化，在onCreate()函数中对App中需要初始化的变量进行初始化，为了更有效率的进行个异步初始化，App初始化需要加入StartInitEngine进行异步初始化
 */
public class DmpApplication extends Application implements Configuration.Provider {
    private static final String DMP_APPLICATION_TAG = "DMPApplication";

    public DmpApplication() {
        Log.i(DMP_APPLICATION_TAG, "start create dmp application");
    }

    /**
     * Supplying the configuration here lets WorkManager initialize on demand with the app's
     * settings. The debug flag comes from the manifest (set in attachBaseContext).
     */
    @Override
    @SuppressLint("RestrictedApi")
    public Configuration getWorkManagerConfiguration() {
        DmpLog.info(DMP_APPLICATION_TAG, "getWorkManagerConfiguration: " + Application.getProcessName());
        return new WorkManagerConfiguration().createConfiguration(ContextUtils.isDebuggable());
    }

    //attach context
    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        Log.i(DMP_APPLICATION_TAG, "attachBaseContext");
        // Set here, before onCreate, so both DmpLog.init and the WorkManager configuration read
        // the manifest's flag.
        ContextUtils.setDebuggable((base.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        ContextUtils.attachContext(this);
    }

    public final void checkLowStorage() {
        long availableStorage = StorageUtils.getAvailableStorageBytes();
        DmpLog.debug(DMP_APPLICATION_TAG, "available storage is " + availableStorage);
        if (StorageUtils.isStartLowStorage(availableStorage)) {
            DmpLog.error(DMP_APPLICATION_TAG, "start low storage exit");
            // System.exit ends the process, so no later step of onCreate runs, including
            // AppInitializer startup.
            System.exit(0);
        }
    }

    public final void startLocationTask() {
        // A plain thread rather than the startup engine, so the trie load is neither awaited nor
        // counted in the init result.
        new Thread(() -> {
            AddressTrieStorage.obtain(ContextUtils.getContext()).initTrie();
        }).start();
    }

    public final void configurePoiFactories() {
        // Points POI's XML stream factories at the Aalto StAX implementations; they are set before
        // AppInitializer starts any stage.
        System.setProperty("org.apache.poi.javax.xml.stream.XMLInputFactory", "com.fasterxml.aalto.stax.InputFactoryImpl");
        System.setProperty("org.apache.poi.javax.xml.stream.XMLOutputFactory", "com.fasterxml.aalto.stax.OutputFactoryImpl");
        System.setProperty("org.apache.poi.javax.xml.stream.XMLEventFactory", "com.fasterxml.aalto.stax.EventFactoryImpl");
        System.setProperty("org.apache.poi.ss.ignoreMissingFontSystem", "true");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(DMP_APPLICATION_TAG, "onCreate");
        if (ContextUtils.isMainProcess()) {
            try {
                // Reading preferences can throw IllegalStateException while credential-encrypted
                // storage is locked; that case is handled below.
                int appStartCount = DmpSettings.getInt("app_start_number_key", 0) + 1;
                DmpSettings.setInt("app_start_number_key", appStartCount);
            } catch (IllegalStateException e) {
                // Handle the case when the device is locked, and SharedPreferences are not available
                if (Objects.requireNonNull(e.getMessage()).contains("SharedPreferences in credential encrypted storage")) {
                    // Only the locked-storage message kills the process; any other
                    // IllegalStateException is logged and startup continues.
                    DmpLog.report(DMP_APPLICATION_TAG, "Device locked. SharedPreferences unavailable: " + e.getMessage());
                    AppInitializer.getInstance().onDestroy();
                    // onDestroy runs first to unregister the receiver, and the process is then
                    // killed instead of initializing against unavailable storage.
                    Process.killProcess(Process.myPid());
                } else {
                    DmpLog.error(DMP_APPLICATION_TAG, "Error accessing SharedPreferences: " + e.getMessage());
                }
            }
        }
        DebugLogger.init(this);
        DmpLog.init(this, ContextUtils.isDebuggable());
        checkLowStorage();

        configurePoiFactories();

        AppInitializer.getInstance().onAppStarted();

        AISearchSettingData.setAiAskEnableState(true);
        startLocationTask();
        DmpLog.info(DMP_APPLICATION_TAG, "onCreate end" + ", version:" + VersionManager.getAppVersionName());
    }

    @Override
    public void onTerminate() {
        Log.i(DMP_APPLICATION_TAG, "start onTerminate");
        super.onTerminate();
        AppInitializer.getInstance().onDestroy();
    }

}

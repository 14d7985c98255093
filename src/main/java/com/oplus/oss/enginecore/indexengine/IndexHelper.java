/*
 * Static entry points for index setup. They load and, when needed, refresh the cached non-index
 * settings; initialize external resources unless the engine is disabled; queue init work for each
 * resource whose status needs it; and open one resource's database by name.
 */
package com.oplus.oss.enginecore.indexengine;

import com.oplus.oss.bussiness.framework.Dispatcher;
import com.oplus.oss.bussiness.framework.IndexStatus;
import com.oplus.oss.common.thread.BackgroundExecutor;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.enginecore.searchengine.explainvalue.SettingsCursorUtil;
import com.oplus.oss.enginecore.storageengine.DatabaseManager;

import java.util.Comparator;
import java.util.List;

/**
 * 索引模块外部接口
 */
public class IndexHelper {
    private static final String TAG = "IndexHelper";

    /**
     * 拉取不走索引的数据
     */
    public synchronized static void fetchNonIndexSettings() {
        // 加载缓存数据
        SettingsCursorUtil.loadNonIndexCache();
        // The cache is loaded synchronously, but the full fetch is handed to BackgroundExecutor
        // and only when SettingsCursorUtil reports that an update is needed; this method does not
        // wait for it.
        if (SettingsCursorUtil.isNeedUpdateAllNonIndex()) {
            DmpLog.info(TAG, "start fetch settings nonIndex");
            BackgroundExecutor.execute(SettingsCursorUtil::fetchNonIndex);
        }
    }

    /**
     * 初始化外部依赖资源
     */
    public static void initExternalResources() {
        if (!ConfigManager.getInstance().isDmpDisabled()) {
            ConfigManager.getInstance().initExternalResources();
        }
    }

    public static void initResources(List<IndexStatus> statuses) {
        if (statuses == null || statuses.isEmpty()) {
            return;
        }
        // The caller's list is sorted in place, so init work is dispatched in ascending
        // resource-ID order; a null or empty list dispatches nothing.
        statuses.sort(Comparator.comparingInt(IndexStatus::getResourceId));
        for (IndexStatus status : statuses) {
            if (status.needsInit()) {
                Dispatcher.getInstance().dispatchWork("initResource", status.getName(), null);
            }
        }
    }

    public static boolean openResourceDb(String resName) {
        DatabaseManager storage = DatabaseManager.getInstance();
        int resID = ConfigManager.getInstance().getResourceId(resName);
        // Failure is reported through the return value instead of propagating; the exception is
        // logged and reported first.
        try {
            DmpLog.info(TAG, "init resource [" + resName + "] resourceID [" + resID + "], open database.");
            storage.openDatabase(resID);
            return true;
        } catch (Exception e) {
            DmpLog.error(TAG, "init " + resName + " db fail: " + e.getMessage());
            DmpLog.reportThrowable(TAG, e);
            return false;
        }
    }

}

/*
 * Keeps one WorkScheduler per resource id in a static SparseArray, creating a GeneralWorkManager
 * the first time an id is asked for. cancelAllWork walks the configured resources, skips "dmp",
 * and cancels each one's unique work by name.
 */
package com.oplus.oss.bussiness.framework.workmanager;

import android.text.TextUtils;
import android.util.SparseArray;

import com.oplus.oss.bussiness.general.work.GeneralWorkManager;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.ConfigManager;

import java.util.List;

public class WorkManagerFactory {

    public static SparseArray<WorkScheduler> workManagers = new SparseArray<>();

    /**
     * Lookup is by resourceId alone; the resource string appears only in the logs.
     */
    public static WorkScheduler getWorkManager(String resource, int resourceId) {
        DmpLog.debug("WorkManagerFactory",
                "getWorkManager for resource[" + resource + "], resourceId[" + resourceId + "]");
        WorkScheduler workScheduler = workManagers.get(resourceId);
        if (workScheduler == null) {
            workScheduler = new GeneralWorkManager(resourceId);
            workManagers.put(resourceId, workScheduler);

            DmpLog.debug("WorkManagerFactory",
                    "getWorkManager for resource[" + resource + "] succeed, store it.");
        }
        return workScheduler;
    }

    public static void cancelAllWork() {
        DmpLog.info("WorkManagerFactory", "cancel all workManager work");
        ConfigManager configManager = ConfigManager.getInstance();
        List<String> resources = configManager.getResourceList();
        if (resources != null && resources.size() != 0) {
            for (String resource : resources) {
                if (TextUtils.equals(resource, "dmp"))
                    continue;

                int resourceId = configManager.getResourceId(resource);
                // This creates and stores a manager for any id not seen before, just to cancel its
                // work.
                WorkScheduler workScheduler = getWorkManager(resource, resourceId);
                if (workScheduler != null) {
                    workScheduler.cancelWork(resource);
                }
            }
        }
    }
}

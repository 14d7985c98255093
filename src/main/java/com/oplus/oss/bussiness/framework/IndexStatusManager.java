/*
 * Keeps one IndexStatus per resource name in a singleton map, creating each entry on first
 * request. Its init status is loaded from resource-scoped prefs, or from the document count for
 * external resources. setStatus persists a new status and updates the cached object. It broadcasts
 * statuses 0 and 1 and adds resources given 2 or 3 to the static resetResources set. Corruption is
 * tracked separately as a DmpSettings timestamp keyed by prefix plus resource name.
 */
package com.oplus.oss.bussiness.framework;

import com.oplus.oss.common.DmpBroadcast;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.DmpSettings;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.enginecore.storageengine.DatabaseManager;
import com.oplus.oss.enginecore.storageengine.prefs.ScopedPrefs;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class IndexStatusManager {

    private static final String TAG = "IndexStatusManager";

    private static final String KEY_INDEX_INIT_STATUS = "init_status";
    private static final String KEY_INDEX_CORRUPTION_STATUS_PREFIX = "INDEX_CORRUPTION_";

    //single-instance resource status manager
    public static final IndexStatusManager instance = new IndexStatusManager();

    /**
     * Held only in memory: a saved 2 or 3 is kept on load only for resources set to it since the
     * process started.
     */
    public static Set<String> resetResources = new HashSet<>();

    public final Map<String, IndexStatus> indexStatusMap = new ConcurrentHashMap<>();

    public static IndexStatusManager getInstance() {
        return instance;
    }

    public static IndexStatus createStatus(String resourceName) {
        IndexStatus indexStatus = new IndexStatus(resourceName);
        indexStatus.setInitStatus(loadStatus(resourceName));
        return indexStatus;
    }

    public static int loadStatus(String resource) {

        int initStatus = -1;

        ConfigManager configManager = ConfigManager.getInstance();

        int resourceId = ConfigManager.getInstance().getResourceId(resource);

        // An unknown id or missing index config loads as 1, the pending value.
        if (resourceId == -1 || ConfigManager.getInstance().getIndexConfig(resource) == null) {
            return 1;
        }
        if (!configManager.isInternalResource(resource)) {
            DmpLog.debug(TAG, "be external resource , resource = " + resource);
            // For an external resource, nothing is read from prefs: 0 when it has indexed
            // documents, otherwise -1.
            long count = DatabaseManager.getInstance().getCountExcluding(resourceId, true);
            return count > 0 ? 0 : -1;
        }
        ScopedPrefs prefs = new ScopedPrefs(ConfigManager.getInstance().getResourceId(resource));
        int savedStatus = prefs.getInt(KEY_INDEX_INIT_STATUS, -1);
        //reset status
        if ((2 == savedStatus || 3 == savedStatus) && !resetResources.contains(resource)) {
            DmpLog.info(TAG, "getStatus reset:" + resource);
        } else {
            initStatus = savedStatus;
        }
        DmpLog.info(TAG, "loadStatus resource:" + resource + ", status:" + initStatus);

        return initStatus;
    }

    public boolean isCorrupted(String resource) {
        String key = KEY_INDEX_CORRUPTION_STATUS_PREFIX + resource;
        // Any stored timestamp above 0 means corrupted; a missing key defaults to 0.
        return DmpSettings.getLong(key, 0L) > 0L;
    }

    public long getCorruptionTime(String resource) {
        String key = KEY_INDEX_CORRUPTION_STATUS_PREFIX + resource;
        return DmpSettings.getLong(key, 0L);
    }

    /**
     * Synchronized so concurrent first requests build and cache a single IndexStatus.
     */
    public synchronized IndexStatus getStatus(String resource) {
        IndexStatus indexStatus = indexStatusMap.get(resource);
        if (indexStatus == null) {
            indexStatus = createStatus(resource);
            indexStatusMap.put(resource, indexStatus);
        }
        return indexStatus;
    }

    public int getInitStatus(String resource) {
        return getStatus(resource).getInitStatus();
    }

    /**
     * Resets only the cached object to -1; the persisted status is left as is, and a resource with
     * no cached entry is ignored.
     */
    public synchronized void clearStatus(int resourceId) {
        String resource = ConfigManager.getInstance().getResource(resourceId);
        IndexStatus indexStatus = indexStatusMap.get(resource);
        if (indexStatus != null) {
            indexStatus.setInitStatus(-1);
        }
    }

    public void setCorrupted(String resource, boolean blocked) {
        String key = KEY_INDEX_CORRUPTION_STATUS_PREFIX + resource;
        // True stores the current time as the corruption mark; false deletes the key, so
        // getCorruptionTime returns 0.
        if (blocked) {
            DmpSettings.setLong(key, System.currentTimeMillis());
        } else {
            DmpSettings.remove(key);
        }
    }

    public synchronized void setStatus(String resource, int status) {
        DmpLog.info(TAG, "setStatus resource:" + resource + ", status:" + status);
        // Prefs are written before getStatus, so a status created here already loads the new value
        // before it is set again.
        ScopedPrefs prefs = new ScopedPrefs(ConfigManager.getInstance().getResourceId(resource));
        prefs.putValue(KEY_INDEX_INIT_STATUS, status);
        IndexStatus indexStatus = getStatus(resource);
        indexStatus.setInitStatus(status);
        switch (status) {
            case 0:
                DmpBroadcast.broadcastIndexStatusToAll(resource, 0);
                break;
            case 1:
                DmpBroadcast.broadcastIndexStatusToAll(resource, 1);
                break;
            case 2:
            case 3:
                resetResources.add(resource);
                break;
            default:
        }
    }
}

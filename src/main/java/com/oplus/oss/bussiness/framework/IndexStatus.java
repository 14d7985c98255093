/*
 * Holds per-resource index state. Name, id and blocked flag are read from ConfigManager once at
 * construction, and availability is fixed there too. The mutable init status, ready flag, last
 * update time and version are set by callers. Construction opens the resource database when an
 * index config exists and the resource is not blocked. The init status stays -1 until set; -1 and
 * 1 mean init is needed, and 0 means complete.
 */
package com.oplus.oss.bussiness.framework;

import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.config.IndexConfig;
import com.oplus.oss.enginecore.indexengine.IndexHelper;

public class IndexStatus {
    /**
     * 当前应用名
     */
    public final String resourceName;

    /**
     * 当前应用id
     */
    public final int resourceId;

    /**
     * 资源是否被屏蔽
     */
    public final boolean blocked;

    /**
     * 当前索引是否可用
     * 在Index的Config文件中没有配置索引，资源被屏蔽，或是配置的索引库没有打开，则索引不可用
     */
    public boolean available;

    /**
     * 当前索引初始化状态，默认 -1
     */
    public int initStatus;

    /**
     * 索引是否已就绪
     */
    public volatile boolean ready;

    public volatile long lastUpdate;

    public int indexVersion;

    public IndexStatus(String resourceName) {
        this.initStatus = -1;
        this.resourceName = resourceName;
        this.resourceId = ConfigManager.getInstance().getResourceId(resourceName);
        this.blocked = ConfigManager.getInstance().isResourceBlocked(resourceName);
        IndexConfig indexConfig = ConfigManager.getInstance().getIndexConfig(resourceName);
        // With no index config, available is false and the database is not touched. A blocked
        // resource short-circuits before openResourceDb, so it is never opened.
        this.available = indexConfig != null;
        if (available) {
            this.available = !this.blocked && IndexHelper.openResourceDb(resourceName);
        }
    }

    @Override
    public String toString() {
        return "IndexStatus{" +
                "mName=" + resourceName +
                ", mResId=" + resourceId +
                ", mIsBlocked=" + blocked +
                ", mIsAvailable=" + available +
                ", mIndexInitStatus=" + initStatus +
                ", mIndexVersion=" + indexVersion +
                '}';
    }

    @SuppressWarnings("unused")
    public synchronized long getLastUpdate() {
        return this.lastUpdate;
    }

    public int getInitStatus() {
        return this.initStatus;
    }

    public int getVersionCode() {
        // Reads the index config on every call, using both name and id; -1 when none exists.
        IndexConfig indexConfig = ConfigManager.getInstance().getIndexConfig(resourceName, resourceId);
        return indexConfig == null ? -1 : indexConfig.getVersionCode();
    }

    public int getMaxSearchVersion() {
        return ConfigManager.getOssConfig().getMaxResourceSearchVersionSupported(resourceName);
    }

    public int getResourceId() {
        return resourceId;
    }

    public String getName() {
        return resourceName;
    }

    public boolean isAvailable() {
        return available;
    }

    public boolean isNotBlocked() {
        return !blocked;
    }

    public synchronized boolean isReady() {
        return ready;
    }

    /**
     * Does this resource need init index
     * @return true if need to init, otherwise false.
     */
    public boolean needsInit() {
        // 1 counts both as pending and as needing init; 0 and any other value, such as 2 or 3, do
        // not.
        return -1 == this.initStatus || 1 == this.initStatus;
    }

    public boolean isInitCompleted() {
        return initStatus == 0;
    }

    public boolean isInitPending() {
        return initStatus == 1;
    }

    /**
     * ready and lastUpdate are volatile and also read and written through synchronized methods;
     * initStatus and available have no such guard.
     */
    public synchronized void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public synchronized void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setInitStatus(int status) {
        this.initStatus = status;
    }
}

/*
 * Holds one resource's work settings, built either from a passed-in default or from a per-resource
 * WorkConfig.json asset merged over that default. With initConfig false the given config is used
 * unchanged. With it true, init loads the asset, falls back to the default when no asset loads,
 * calls init on the result and then merges the default into it. The copy constructor runs that
 * loading again, using another instance's settings as the default.
 */
package com.oplus.oss.config;

import com.oplus.oss.common.GsonHelper;
import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.JsonFileReader;
import com.oplus.oss.common.utils.processor.StringNormalization;
import com.oplus.oss.config.work.Event;
import com.oplus.oss.config.work.WorkCoreConfig;

import java.util.List;

public class WorkConfig {

    private static final String TAG = "WorkConfig";
    private final String mResource;
    private WorkCoreConfig mConfig;

    public WorkConfig(final String resource, final WorkCoreConfig config, final boolean initConfig) {
        mResource = resource;
        if (initConfig) {
            // The default must be non-null whenever no asset loads, since init then calls methods
            // on it.
            init(config);
        } else {
            mConfig = config;
        }
    }

    public WorkConfig(final String resource, final WorkConfig config) {
        // Reloads the asset for the new resource name and uses the other instance's settings as
        // defaults, rather than copying them.
        this(resource, config.mConfig, true);
    }

    private void init(final WorkCoreConfig localConfig) {
        // 读取定制化配置文件
        mConfig = loadConfigFile(mResource);
        if (mConfig == null) {
            // 使用传入的默认配置
            mConfig = localConfig;
        }
        // init runs before the merge, so the defaults are merged into an already initialized
        // config.
        mConfig.init();
        // 合并传入的默认配置
        mConfig.mergeDefaultConfig(localConfig);
    }

    public static WorkCoreConfig loadConfigFile(final String resource) {
        // The asset folder is the lowercased resource name plus a slash, so "Music" looks for
        // music/WorkConfig.json.
        String resPath = StringNormalization.lowercase(resource);
        resPath = resPath + "/";
        WorkCoreConfig workCoreConfig = null;
        boolean isExists = JsonFileReader.assetExists(ContextUtils.getContext().getAssets(), "WorkConfig.json", resPath);
        if ( isExists ) {
            String content = JsonFileReader.readAssetFileAtPath("WorkConfig.json", resPath);
            DmpLog.info(TAG, "init, resource: " + resource +
                    ", path: " + resPath +
                    ", fileName: " + "WorkConfig.json");
            workCoreConfig = GsonHelper.fromJson(content, WorkCoreConfig.class);
            // Null when the asset exists but parsing yields nothing, which sends init to the
            // fallback.
            return workCoreConfig;
        } else {
            DmpLog.info(TAG, "init, resource: " + resource +
                    ", path: " + resPath +
                    ", fileName: " + "WorkConfig.json" + " failed, using default one");
            // Always null here; init treats null as meaning there is no custom file.
            return workCoreConfig;
        }
    }

    public int getBackgroundCount() {
        return mConfig.getBackgroundCount();
    }

    public boolean getDataNullable() {
        return mConfig.getDataNullable();
    }

    public String getDiffMode() {
        return mConfig.getDiffMode();
    }

    public boolean getExecClearWhenDataIsEmpty() {
        return mConfig.getExecClearWhenDataIsEmpty();
    }

    public int getInitIndexCount() { return mConfig.getInitIndexCount();  }

    public int getLimit() {
        return mConfig.getLimit();
    }

    /**
     * 获取MaxDbSize
     * @return 数据库最大容量配置
     */
    public long getMaxDbSize() {
        return mConfig.getMaxDbSize();
    }

    public List<String> getMediaTypes() {
        return mConfig.getMediaTypes();
    }

    public int getQueryBatch() {
        return mConfig.getQueryBatch();
    }

    public int getRearrangeBatch() {
        return mConfig.getRearrangeBatch();
    }

    public int getRearrangeCycles() {
        return mConfig.getRearrangeCycles();
    }

    public Event getEvent(String typeEvent) {
        return mConfig.getEvent(typeEvent);
    }

    public List<Event> getEvent() {
        return mConfig.getEvents();
    }

    public boolean validConfig() {
        // A null config can occur only after construction with initConfig false and a null config,
        // and it counts as invalid.
        return mConfig != null &&
                mConfig.validConfig();
    }

    @Override
    public String toString() {
        return "WorkConfig{" +
                "mResource=" + mResource +
                ", mConfig=" + mConfig +
                '}';
    }

    /**
     * Returns the held object, not a copy, so changes made through it affect this instance.
     */
    public WorkCoreConfig getWorkCoreConfig() {
        return mConfig;
    }
}

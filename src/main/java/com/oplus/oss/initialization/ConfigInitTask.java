/*
 * Loads the configuration and, if that succeeds, opens a writable database for each configured
 * resource id, except those whose resource is in the standard-data allow list. The stage result is
 * only the configuration load result; opening the databases changes it only by throwing.
 */
package com.oplus.oss.initialization;

import com.oplus.oss.bussiness.WhiteListConfig;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.config.rus.RUSManager;
import com.oplus.oss.enginecore.storageengine.DatabaseHelper;
import com.oplus.oss.enginecore.storageengine.DatabasePwdHelper;

/**
 * ConfigInit 预加载配置相关文件，预加载内容：
 * DBHelper 初始化，{@link DatabaseHelper}
 * ConfigManager 初始化，{@link ConfigManager}
 */
public class ConfigInitTask implements InitTask {

    private static final String TAG = "InitConfigPreload";

    @Override
    public boolean init() {
        DmpLog.info(TAG, "start init.");
        // Called for its side effect of creating the instance before any database is opened.
        DatabasePwdHelper.getInstance();
        boolean configInit = ConfigManager.init(false);
        if (configInit) {
            RUSManager.getInstance();
            for (Integer resId : ConfigManager.getInstance().getResIdList()) {
                String resource = ConfigManager.getInstance().getIndexConfig(resId).getResource();
                if (WhiteListConfig.standardDataAllowedResources.contains(resource)) {
                    continue;
                }
                DatabaseHelper.getHelper(resId).openWritable();
            }
        }
        return configInit;
    }

    @Override
    public boolean isNecessary() {
        return true;
    }
}

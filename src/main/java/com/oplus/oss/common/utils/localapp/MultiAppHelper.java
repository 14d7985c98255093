/*
 * Keeps a process-wide list of package names that have multi-app copies for user 0, and wraps the
 * system multi-app manager. The single instance is created lazily. Its constructor fills the list
 * once, except when running as uid 0, and registers through DaemonCompat for the broadcasts sent
 * when multi-app packages are added, removed or renamed or their configuration changes.
 * refreshMultiAppList replaces the shared list only when the manager reports a different set, and
 * returns whether it did so.
 */
package com.oplus.oss.common.utils.localapp;

import android.os.Process;

import com.oplus.multiapp.OplusMultiAppManager;
import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.daemon.DaemonCompat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MultiAppHelper {
    public static final List<String> multiAppPackages = new CopyOnWriteArrayList<>();
    /**
     * volatile lets the unlocked first null check in getInstance see a fully built instance. The
     * second check inside the lock stops two racing threads from both constructing one.
     */
    public static volatile MultiAppHelper instance = null;
    public boolean isAlreadyRegistered = false;

    public static MultiAppHelper getInstance() {
        if (instance == null) {
            synchronized (MultiAppHelper.class) {
                if (null == instance) {
                    instance = new MultiAppHelper();
                }
            }
        }
        return instance;
    }

    public MultiAppHelper() {
        // Uid 0 skips the initial query, leaving the list empty until refreshMultiAppList is
        // called.
        if (Process.myUid() != 0) {
            refreshMultiAppList();
        }
        registerReceivers();
    }

    /**
     * 获取多应用副本包名别名
     *
     * @param packageName 应用程序包名
     * @return 多应用副本包名别名
     * @see OplusMultiAppManager#getMultiAppAlias(String packageName)
     */
    public String getAlias(String packageName) {
        return OplusMultiAppManager.getInstance().getMultiAppAlias(packageName);
    }

    /**
     * 获取多应用列表
     *
     * @param userId 多应用列表所在 mUserId：用户ID
     * @return 多应用列表
     * @see OplusMultiAppManager#getMultiAppList(int userId)
     */
    public List<String> getAppList(int userId) {
        return OplusMultiAppManager.getInstance().getMultiAppList(userId);
    }

    /**
     * 刷新多应用列表，列表有变化时返回true
     */
    public final boolean refreshMultiAppList() {
        final List<String> newMultiAppAddedList = getAppList(0);
        DmpLog.debug("MultiAppManager", "newMultiAppAddedList" + newMultiAppAddedList);
        // A null answer leaves the current list untouched and reports no change.
        if (newMultiAppAddedList == null) {
            DmpLog.info("MultiAppManager", "initMultiAppAddedList. newMultiAppAddedList is null!");
            return false;
        }
        synchronized (multiAppPackages) {
            // The comparison ignores order: an old list of a, b and a new list of b, a count as
            // unchanged and return false. Holding the list's lock makes the check and the
            // clear-and-refill a single step for concurrent refreshers.
            if (multiAppPackages.size() == newMultiAppAddedList.size() && (multiAppPackages.size() == 0 || multiAppPackages.containsAll(newMultiAppAddedList))) {
                return false;
            }
            multiAppPackages.clear();
            multiAppPackages.addAll(newMultiAppAddedList);
            return true;
        }
    }

    /**
     * 判断当前系统是否支持多应用
     *
     * @return 是否支持多应用
     * @see OplusMultiAppManager#isMultiAppSupport()
     */
    public Boolean isMultiAppSupported() {
        return OplusMultiAppManager.getInstance().isMultiAppSupport();
    }

    /**
     * 注册多应用新增、删除、重命名、配置变化广播
     */
    public final void registerReceivers() {
        // The flag turns a repeated call into a no-op, so the four broadcasts are registered once
        // per instance, after DaemonCompat has been checked with the app context.
        if (!isAlreadyRegistered) {
            isAlreadyRegistered = true;
            DaemonCompat.checkDaemonCompat(ContextUtils.getContext());
            DaemonCompat.registerBroadcast("oplus.intent.action.MULTI_APP_PACKAGE_ADDED");
            DaemonCompat.registerBroadcast("oplus.intent.action.MULTI_APP_PACKAGE_REMOVED");
            DaemonCompat.registerBroadcast("oplus.intent.action.MULTI_APP_RENAME");
            DaemonCompat.registerBroadcast("oplus.intent.action.MULTI_APP_CONFIG_CHANGED");
        }
    }
}

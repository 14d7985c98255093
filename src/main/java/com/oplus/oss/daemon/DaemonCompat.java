/*
 * Picks one of two daemon backends per process and routes registration requests to it.
 * initIsRemote decides once, through shouldUseRemoteDaemon, whether the remote provider is used
 * and caches that in isRemote. Each register or unregister call resolves the flag first, then
 * calls either the remote provider through the content resolver or the local compat provider
 * through InnerProviderProxy. checkDaemonCompat aligns component state with that choice, enabling
 * one side and stopping the other. It records the result in the dmp_daemon_state setting, 1 for
 * the compat daemon and 2 for the remote one, so later checks skip the switching.
 */
package com.oplus.oss.daemon;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import com.oplus.oss.common.system.SystemSettingsHelper;
import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.DmpSettings;
import com.oplus.oss.common.utils.PackageUtils;
import com.oplus.oss.daemon.compat.DaemonProvider;
import com.oplus.oss.daemon.compat.DaemonReceiver;
import com.oplus.oss.provider.InnerProviderProxy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** @Description Daemon diff compat */
public class DaemonCompat {
    // Whether the remote daemon is used; resolved lazily by initIsRemote
    public static volatile Boolean isRemote = null;

    // Calls the local compat daemon provider
    public static Bundle callProviderDaemon(String method, String arg) {
        return InnerProviderProxy.call("com.oplus.dmp.daemon", method, arg);
    }

    // Calls the remote daemon provider
    public static Bundle callRemoteDaemon(String method, String arg) {
        // Returns null instead of throwing when there is no context, no resolver or the call
        // fails, so callers only need a null check.
        Context context = ContextUtils.getContext();
        if (context == null) {
            DmpLog.info("DaemonCompat", "callRemoteDaemon fail: null context");
            return null;
        }

        try {
            ContentResolver contentResolver = context.getContentResolver();
            if (contentResolver == null) {
                DmpLog.info("DaemonCompat", "callRemoteDaemon fail: no content resolver");
                return null;
            }
            return contentResolver.call("com.oplus.metis.dmp.daemon", method, arg, null);
        } catch (Exception e) {
            DmpLog.info("DaemonCompat", "callRemoteDaemon fail: " + e.getMessage());
            return null;
        }
    }

    /**
     * Synchronized on the class, the same monitor initIsRemote locks, so concurrent checks cannot
     * interleave the enable, stop and state-write steps. A missing setting reads as 0, which
     * matches neither recorded state and forces the full switch.
     */
    public static synchronized void checkDaemonCompat(Context context) {
        DmpLog.debug("DaemonCompat", "checkDaemonCompatOperation");
        int daemonState = DmpSettings.getInt("dmp_daemon_state", 0);
        initIsRemote(context);
        DmpLog.info(
                "DaemonCompat",
                "checkDaemonCompatOperation isRemote:" + isRemote + ",state" + daemonState);
        if (isRemote) {
            switch (daemonState) {
                case 2:
                    break;
                default:
                    // Any state other than 2 enables the remote proxy before asking the compat
                    // daemon to exit, then records 2 so the next check does nothing.
                    switchRemoteDaemonProxy(context, true);
                    shutDownCompatDaemon(context);
                    DmpSettings.setInt("dmp_daemon_state", 2);
                    break;
            }
        } else {
            switch (daemonState) {
                // Already on the compat daemon: only re-send pullUp, without touching component
                // state.
                case 1:
                    InnerProviderProxy.call("com.oplus.dmp.daemon", "pullUp");
                    break;
                default:
                    // Disable the remote proxy, enable and wake the compat daemon, then record
                    // state 1.
                    switchRemoteDaemonProxy(context, false);
                    pullUpCompatDaemon(context);
                    DmpSettings.setInt("dmp_daemon_state", 1);
                    break;
            }
        }
    }

    /**
     * Double-checked lazy init: the volatile read skips locking once set, and the second check
     * under the lock keeps shouldUseRemoteDaemon from running twice. Once assigned, this method
     * leaves the value unchanged.
     */
    public static void initIsRemote(Context context) {
        if (isRemote == null) {
            synchronized (DaemonCompat.class) {
                if (isRemote == null) {
                    isRemote = shouldUseRemoteDaemon(context);
                }
            }
        }
    }

    /**
     * Get current process user id.
     *
     * @return current user id
     */
    public static int getCurrentUserId() {
        // Reflection on UserHandle.myUserId; any reflection failure is reported and falls through
        // to return 0, so an unreadable id is handled as the main user.
        try {
            Class<?> userHandleClass = Class.forName("android.os.UserHandle");
            Method myUserIdMethod = userHandleClass.getMethod("myUserId");
            Object userId = myUserIdMethod.invoke(null);
            if (userId instanceof Integer) {
                return (int) userId;
            }
        } catch (ClassNotFoundException e) {
            DmpLog.reportWithThrowable("DaemonCompat", "Class not found", e);
        } catch (NoSuchMethodException e) {
            DmpLog.reportWithThrowable("DaemonCompat", "Method not found", e);
        } catch (IllegalAccessException e) {
            DmpLog.reportWithThrowable("DaemonCompat", "Illegal access", e);
        } catch (InvocationTargetException e) {
            DmpLog.reportWithThrowable("DaemonCompat", "Invocation target exception", e);
        }

        return 0;
    }

    public static boolean isMetisToggleOn(Context context) {
        return SystemSettingsHelper.isSettingEnabled(context, "metis_strengthen_service_toggle");
    }

    /**
     * A non-zero user id always yields true; user 0 with the toggle setting off yields false; user
     * 0 with it on yields true only if the remote provider answers check with result true.
     * Example: user 10 returns true without any provider call, while user 0 whose remote call
     * fails gets a null bundle and returns false.
     */
    public static boolean shouldUseRemoteDaemon(Context context) {
        if (0 == getCurrentUserId()) {
            if (isMetisToggleOn(context)) {
                Bundle bundle = callRemoteDaemon("check", null);
                return bundle != null && bundle.getBoolean("result");
            } else {
                DmpLog.info("DaemonCompat", "Metis service settings is toggle off");
                return false;
            }
        }
        DmpLog.info("DaemonCompat", "Not main user, force use remote daemon");
        return true;
    }

    public static void pullUpCompatDaemon(Context context) {
        DmpLog.info("DaemonCompat", "pullUpCompatDaemon in");
        // Re-enables both compat components only when the provider is disabled; the pullUp call
        // below is sent either way.
        if (!PackageUtils.isComponentEnabled(context, DaemonProvider.class, true)) {
            DmpLog.info("DaemonCompat", "pullUpCompatDaemon Provider is disabled");
            PackageUtils.setComponentEnabled(context, true, DaemonProvider.class);
            PackageUtils.setComponentEnabled(context, true, DaemonReceiver.class);
        }
        InnerProviderProxy.call("com.oplus.dmp.daemon", "pullUp");
    }

    public static boolean registerBroadcast(String action) {
        Bundle bundle;
        initIsRemote(ContextUtils.getContext());
        // Resolves the backend first because isRemote is still null if this is the first daemon
        // call in the process. A null reply from either backend gives false.
        if (isRemote) {
            bundle = DaemonCompat.callRemoteDaemon("registerBroadcast", action);
        } else {
            bundle =
                    DaemonCompat.callProviderDaemon("registerBroadcast", action);
        }
        return bundle != null && bundle.getBoolean("result");
    }

    public static boolean registerContentObserver(String uri) {
        Bundle bundle;
        initIsRemote(ContextUtils.getContext());
        if (isRemote) {
            bundle = DaemonCompat.callRemoteDaemon("registerContentObserver", uri);
        } else {
            bundle =
                    DaemonCompat.callProviderDaemon(
                            "registerContentObserver", uri);
        }
        return bundle != null && bundle.getBoolean("result");
    }

    public static void shutDownCompatDaemon(Context context) {
        DmpLog.info("DaemonCompat", "shutDownCompatDaemon in");
        // Nothing to stop when the compat provider is already disabled; otherwise send exit, which
        // DaemonProvider handles by disabling its components and ending its process after a delay.
        if (!PackageUtils.isComponentEnabled(context, DaemonProvider.class, true)) {
            return;
        }
        DmpLog.info("DaemonCompat", "shutDownCompatDaemon Provider is enabled");
        InnerProviderProxy.call("com.oplus.dmp.daemon", "exit");
    }

    public static void switchRemoteDaemonProxy(Context context, boolean need) {
        boolean isEnabled = PackageUtils.isComponentEnabled(context, RemoteDaemonProxy.class, false);
        DmpLog.info(
                "DaemonCompat",
                "switchRemoteDaemonProxy, isEnabled:" + isEnabled + ", need:" + need);
        if (isEnabled != need) {
            PackageUtils.setComponentEnabled(context, need, RemoteDaemonProxy.class);
        }
    }

    public static boolean unregisterContentObserver(String uri) {
        Bundle bundle;
        initIsRemote(ContextUtils.getContext());
        if (isRemote) {
            bundle =
                    DaemonCompat.callRemoteDaemon("unregisterContentObserver", uri);
        } else {
            bundle =
                    DaemonCompat.callProviderDaemon(
                            "unregisterContentObserver", uri);
        }
        return bundle != null && bundle.getBoolean("result");
    }
}

/*
 * Sends status broadcasts to the target components listed in the OSS config, each addressed by
 * package through setPackage so only that package receives it. Every component whose resource list
 * contains the given resource gets a plain status or an index status, while a fatal status goes to
 * all resources of one named component. The component list is read once when the class loads, and
 * the PackageManager is fetched lazily and cached in a static field.
 */
package com.oplus.oss.common;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.config.oss.TargetComponent;

import java.util.List;

public class DmpBroadcast {

    public static PackageManager packageManager;
    /**
     * Loaded in the static initializer, so config changes after class loading are not seen here.
     */
    public static final List<TargetComponent> targetComponents;

    static {
        targetComponents = ConfigManager.getOssConfig().getTargetComponentList();
    }

    /**
     * Sends the status action with status and resource extras to the component's package, then
     * logs the component, resource and status.
     */
    public static void broadcastStatus(TargetComponent targetComponent, String resource, String status) {
        Intent intent = new Intent("com.oplus.dmp.action.STATUS");
        intent.setPackage(targetComponent.getComponent());
        intent.putExtra("status", status);
        intent.putExtra("resource", resource);
        ContextUtils.getContext().sendBroadcast(intent);
        DmpLog.info("DMPBroadcast", "broadcast:" + targetComponent.getComponent()
                + ", resource:" + resource
                + ", status:" + status);
    }

    public static void broadcastStatusToAll(String resource, String status) {
        // Without a PackageManager nothing is broadcast, apart from the error logged in
        // getPackageManager.
        PackageManager pm = getPackageManager();

        if (pm != null) {
            for (TargetComponent tc : targetComponents) {
                if (isResourceSupported(pm, tc, resource)) {
                    broadcastStatus(tc, resource, status);
                }
            }
        }
    }

    /**
     * Maps the id to its resource name through ConfigManager and sends available to every
     * component that lists it.
     */
    public static void broadcastAvailable(int resourceId) {
        String resource = ConfigManager.getInstance().getResource(resourceId);
        broadcastStatusToAll(resource, "available");
    }

    /**
     * 广播fatal状态
     */
    public static void broadcastFatal(String packageName) {
        // An empty package name, or one with no configured component, sends nothing; otherwise
        // every resource in that component's list gets its own fatal broadcast.
        if (!TextUtils.isEmpty(packageName)) {
            TargetComponent targetComponent = ConfigManager
                    .getInstance()
                    .getOssConfig()
                    .getTargetComponent(packageName);

            if (targetComponent != null) {
                List<String> resourceList = targetComponent.getResourceList();
                for(String resource: resourceList) {
                    broadcastStatus(targetComponent, resource, "fatal");
                }
            }
        }
    }

    public static void broadcastIndexStatus(TargetComponent targetComponent, String resource, int indexStatus) {
        Intent intent = new Intent("com.oplus.dmp.action.STATUS");
        intent.setPackage(targetComponent.getComponent());
        intent.putExtra("resource", resource);
        // The status extra is always available here; the int indexStatus travels as a separate
        // extra.
        intent.putExtra("status", "available");
        intent.putExtra("indexStatus", indexStatus);
        ContextUtils.getContext().sendBroadcast(intent);
        DmpLog.info("DMPBroadcast", "broadcastIndexStatus:" + targetComponent.getComponent()
                + ", resource:" + resource
                + ", status:" + indexStatus);
    }

    public static void broadcastIndexStatusToAll(String resource, int indexStatus) {
        PackageManager pm = getPackageManager();

        if (pm != null) {
            for (TargetComponent tc : targetComponents) {
                if (isResourceSupported(pm, tc, resource)) {
                    broadcastIndexStatus(tc, resource, indexStatus);
                }
            }
        }
    }

    public static PackageManager getPackageManager() {
        // Only a non-null manager is cached, so a null result is fetched again on the next call
        // and logged each time.
        if (packageManager != null) {
            return packageManager;
        }

        packageManager = ContextUtils.getContext().getPackageManager();
        if (packageManager == null) {
            DmpLog.error("DMPBroadcast", "getPackageManager failed");
        }

        return packageManager;
    }
    public static boolean isResourceSupported(PackageManager pm, TargetComponent tc, String resource) {
        // A null or empty resource is never supported; otherwise it must appear in the component's
        // resource list, e.g. settings matches only a list containing settings.
        if (TextUtils.isEmpty(resource)) {
            return false;
        }

        List<String> resourceList = tc.getResourceList();
        return resourceList.contains(resource);
    }
}

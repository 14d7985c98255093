/*
 * Groups the IndexStatus objects for a set of resource names and answers readiness questions about
 * them. The statuses are taken from IndexStatusManager when the index is built. initResources
 * hands the unblocked statuses to IndexHelper. getResourceStatus returns a success/fail bundle per
 * resource and, as a side effect, recomputes allInitialized. getIndexVersions collects version
 * numbers for the unblocked resources.
 */
package com.oplus.oss.bussiness.framework.search;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import com.oplus.oss.bussiness.framework.IndexStatus;
import com.oplus.oss.bussiness.framework.IndexStatusManager;
import com.oplus.oss.common.utils.CollectionUtils;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.dynamicpermission.utils.PermissionUtil;
import com.oplus.oss.common.utils.ContextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class SearchIndex {
    public final Map<String, IndexStatus> indexes;
    /**
     * Only meaningful after getResourceStatus, which resets it to true and clears it if any
     * resource is blocked, unavailable or not fully initialized; this is stricter than isAllReady.
     */
    public boolean allInitialized = true;
    public SearchIndex(List<String> names) {
        // Collectors.toMap throws IllegalStateException on a duplicate name, so each name must
        // appear once.
        this.indexes = names.stream()
                .collect(Collectors.toMap(
                        Function.identity(),
                        IndexStatusManager.getInstance()::getStatus
                ));
    }

    public void initResources() {
        List<IndexStatus> statuses = indexes.values().stream()
                .filter(IndexStatus::isNotBlocked)
                .collect(Collectors.toList());
        DmpLog.debug("SearchIndex", "checkInitResources: " + CollectionUtils.collectionToString(statuses));
        com.oplus.oss.enginecore.indexengine.IndexHelper.initResources(statuses);
    }

    public boolean hasResource(String name) {
        return indexes.containsKey(name);
    }

    public List<String> getResourceNames() {
        return new ArrayList<>(indexes.keySet());
    }

    public Bundle getResourceStatus() {
        Bundle resourceResult = new Bundle();
        allInitialized = true;
        for (IndexStatus status : indexes.values()) {
            DmpLog.info("SearchIndex", "getResourceStatus:" + status);
            final String resource = status.getName();
            // A blocked or unavailable resource fails at once, before any permission check.
            if (!status.isNotBlocked() || !status.isAvailable()) {
                allInitialized = false;
                resourceResult.putString(resource, "fail");
                continue;
            }
            if (status.isInitCompleted()) {
                if (PermissionUtil.isFullPermissionGranted(ContextUtils.getContext(), resource)) {
                    resourceResult.putString(resource, "success");
                } else {
                    DmpLog.report("SearchIndex", "init success but has no permission");
                    // An initialized resource without full permission still reports success when
                    // needsPermissionRequest is false for its status.
                    boolean noPermissionRevoked = !PermissionUtil.needsPermissionRequest(status);
                    resourceResult.putString(resource, noPermissionRevoked ? "success" : "fail");
                }
            } else {
                // A resource that is not yet initialized reports success only if
                // isPermissionNeverRecorded is true for it, and fail otherwise.
                allInitialized = false;
                boolean neverRecorded = PermissionUtil.isPermissionNeverRecorded(resource);
                resourceResult.putString(resource, neverRecorded ? "success" : "fail");
            }
        }

        return resourceResult;
    }

    public Pair<Bundle, Bundle> getIndexVersions() {
        Bundle indexVersion = new Bundle();
        Bundle searchResourceStrategyVersion = new Bundle();
        for (IndexStatus status : indexes.values()) {
            if (!status.isNotBlocked()) {
                continue;
            }
            String resource = status.getName();
            int version = status.getVersionCode();
            // A version code of -1 leaves the resource out of both bundles, so the two bundles
            // always hold the same keys.
            if (version != -1) {
                indexVersion.putInt(resource, version);
                int maxSearchVersion = status.getMaxSearchVersion();
                searchResourceStrategyVersion.putInt(resource, maxSearchVersion);
            }
        }
        return new Pair<>(indexVersion, searchResourceStrategyVersion);
    }

    /**
     * Blocked resources still count here, and an empty index yields true because allMatch over an
     * empty stream is true.
     */
    public boolean isAllReady() {
        return indexes.values().stream().allMatch(IndexStatus::isInitCompleted);
    }

    /**
     * Matches on the status's own name rather than the map key, and returns false for a name not
     * in this index.
     */
    public boolean isResourceAvailable(String resource) {
        for (IndexStatus status : indexes.values()) {
            if (TextUtils.equals(status.getName(), resource)) {
                return status.isInitCompleted();
            }
        }
        return false;
    }
}

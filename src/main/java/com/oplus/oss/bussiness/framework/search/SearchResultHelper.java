/*
 * Builds the bundles and cursors returned to search callers. buildSearchResult rejects the request
 * when the app is unavailable or the request is blocked. Otherwise it reports readiness and
 * per-resource status from the request's SearchIndex. In both cases it then adds the index
 * versions, the supported strategy version and the list of resources still missing permission. The
 * other helpers build error bundles and error cursors that carry errorMsg and errorCode extras.
 */
package com.oplus.oss.bussiness.framework.search;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.util.Pair;

import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.config.OSSConfig;
import com.oplus.oss.dynamicpermission.utils.PermissionUtil;
import com.oplus.oss.initialization.AppInitializer;

import java.util.ArrayList;
import java.util.List;

public class SearchResultHelper {
    public static Bundle buildErrorBundle(List<String> resources, String errorMsg) {
        Bundle errorBundle = new Bundle();
        errorBundle.putBoolean("serviceStatus", false);
        errorBundle.putBundle("message", buildFailBundle(resources));
        errorBundle.putString("errorMsg", errorMsg);
        DmpLog.report("SearchResultHelper", errorMsg);
        return errorBundle;
    }

    public static Bundle buildFailBundle(List<String> resources) {
        Bundle result = new Bundle();
        // Every listed resource is marked "fail", and an empty list gives an empty bundle.
        for (String resource : resources) {
            result.putString(resource, "fail");
        }
        return result;
    }

    public static Cursor buildErrorCursor(String errorMsg) {
        // The cursor has no columns and no rows, so callers read the error only from the extras,
        // which use error code 12.
        MatrixCursor cursor = new MatrixCursor(new String[]{});
        Bundle extras = new Bundle();
        extras.putString("errorMsg", errorMsg);
        extras.putInt("errorCode", 12);
        cursor.setExtras(extras);
        return cursor;
    }

    public static String appUnavailableMessage() {
        return "check query app is not available";
    }

    public static String blockedMessage(String pkg, List<String> resources) {
        return "check query blocked:" + pkg + ", resource:" + resources;
    }

    public static Bundle buildSearchResult(SearchRequest request, String callbackMethod) {
        SearchIndex status = request.getIndex();
        List<String> resources = status.getResourceNames();
        final boolean handled = AppInitializer.getInstance().isAppAvailable("searchCall", callbackMethod);
        Bundle result;
        // isBlocked is only checked when the app is available, so the unavailable message takes
        // precedence.
        if (!handled || request.isBlocked()) {
            final String errorMsg = !handled ? appUnavailableMessage() : blockedMessage(request.getPackageName(), resources);
            result = buildErrorBundle(resources, errorMsg);
        } else {
            result = new Bundle();
            Bundle message = status.getResourceStatus();
            // serviceStatus comes from isAllReady, which ignores blocking and availability, while
            // the message bundle takes both into account.
            result.putBoolean("serviceStatus", status.isAllReady());
            result.putBundle("message", message);
        }

        // Versions and the ungranted list are added to the error bundle as well.
        Pair<Bundle, Bundle> pair = status.getIndexVersions();
        result.putBundle("indexVersion", pair.first);
        result.putBundle("searchResourceStrategyVersion", pair.second);
        result.putInt("searchStrategyVersion", OSSConfig.getInstance().maxSearchVersionSupported());
        ArrayList<String> ungranted = new ArrayList<>();
        Context context = ContextUtils.getContext();
        ConfigManager cfg = ConfigManager.getInstance();
        for (String resource : resources) {
            // A resource goes into ungrantedResources only when config does not block it and it
            // lacks full permission.
            if (!cfg.isResourceBlocked(resource) &&
                    !PermissionUtil.isFullPermissionGranted(context, resource)) {
                ungranted.add(resource);
            }
        }

        result.putStringArrayList("ungrantedResources", ungranted);
        return result;
    }

    public static Cursor buildBlockedCursor(SearchRequest request) {
        return buildErrorCursor(blockedMessage(request.getPackageName(), request.getIndex().getResourceNames()));
    }

    public static void setCursorError(Cursor c, String msg, int code) {
        Bundle extras = c.getExtras();
        if (extras == null) {
            extras = new Bundle();
        }
        // Working on a copy leaves the bundle returned by getExtras untouched and keeps its other
        // keys, while errorCode and errorMsg overwrite any earlier values.
        Bundle crrExtras = new Bundle(extras);
        crrExtras.putInt("errorCode", code);
        crrExtras.putString("errorMsg", msg);
        c.setExtras(crrExtras);
    }
}

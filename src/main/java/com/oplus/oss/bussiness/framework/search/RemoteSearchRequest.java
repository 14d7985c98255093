/*
 * Search request for a single resource named by a remote caller. The constructor records the
 * callingApp argument and resolves the resource from the URI or the arguments. An empty result is
 * rejected with IllegalRequestArgumentException code 2; otherwise the constructor takes that
 * resource's cached SearchIndex and initializes it. Blocking is checked against the calling app
 * rather than the request name, passing true to ConfigManager.
 */
package com.oplus.oss.bussiness.framework.search;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.enginecore.exception.IllegalRequestArgumentException;
import com.oplus.oss.enginecore.indexengine.IndexHelper;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteSearchRequest extends SearchRequest {
    public final String callingApp;
    public final SearchIndex index;
    public RemoteSearchRequest(String name, Uri uri, Bundle queryArgs) {
        super(name, uri, queryArgs);
        this.callingApp = extractCallingApp(queryArgs);
        final String resource = resolveResource(uri, queryArgs);

        // Catches both a null from resolveResource and an empty "resource" or JSON "index" value.
        if (TextUtils.isEmpty(resource)) {
            throw new IllegalRequestArgumentException("no valid resource", 2);
        }

        this.index = SearchIndexRegistry.getInstance().getByResource(resource);
        if (index != null) {
            index.initResources();
        }
    }

    @Override
    public String getPackageName() {
        return callingApp;
    }

    @Override
    public SearchIndex getIndex() {
        return index;
    }

    @Override
    public boolean isBlocked() {
        return ConfigManager.getInstance().isPackageBlocked(getPackageName(), true);
    }

    @Override
    public void prepare() {
        if (index != null && index.hasResource("settings")) {
            IndexHelper.fetchNonIndexSettings();
        }
    }

    /**
     * Returns null when no args are given, and that null becomes the package name that isBlocked
     * checks.
     */
    public final String extractCallingApp(Bundle queryArgs) {
        return queryArgs == null ? null : queryArgs.getString("callingApp");
    }

    // Resource comes from the first path segment, else the "resource" arg, else the "index" of the "request" JSON
    public final String resolveResource(Uri uri, Bundle args) {
        String targetResource = null;

        if (uri != null) {
            List<String> pathSegments = uri.getPathSegments();
            if (pathSegments != null && !pathSegments.isEmpty()) {
                targetResource = pathSegments.get(0);
                DmpLog.info("ServicePreprocessor", "getRemoteResource from path:" + targetResource);
            }
        }

        // The args fallback runs only when the URI gave nothing. A null bundle can reach this
        // point only with a null URI, because the superclass constructor rejects a URI without
        // args.
        if (TextUtils.isEmpty(targetResource) && args != null) {
            targetResource = args.getString("resource");
            DmpLog.info("ServicePreprocessor", "getRemoteResource from args:" + targetResource);
            if (TextUtils.isEmpty(targetResource)) {
                String request = args.getString("request");
                if (TextUtils.isEmpty(request)) {
                    return null;
                }
                JSONObject jsonObject;
                // A malformed request string, or one without an "index" key, raises JSONException,
                // which is rethrown unchecked. Construction then fails with a RuntimeException
                // rather than the code-2 error.
                try {
                    jsonObject = new JSONObject(request);
                    return jsonObject.getString("index");
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return targetResource;
    }
}

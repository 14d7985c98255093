/*
 * Turns a query uri and its argument Bundle into a BizRequest whose route picks a query handler
 * and whose action names the operation.
 */
package com.oplus.oss.server.impl.provider;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.oplus.oss.server.api.BizRequest;
import com.oplus.oss.server.api.ServiceTarget;

import java.security.InvalidParameterException;
import java.util.List;

public class CursorRequest implements BizRequest {
    public RouteEndpoint route;
    public String action;
    public Bundle extras;

    public CursorRequest(Uri uri, Bundle extras) {
        this.extras = extras;
        parseUri(uri);
    }

    @Override
    public Bundle getExtras() {
        return extras;
    }

    @Override
    public String getName() {
        return action;
    }

    @Override
    public ServiceTarget getTarget() {
        return route;
    }

    // The first path segment is the service path, the optional second one the action.
    public final void parseUri(Uri uri) {
        // A null uri, an empty path, no path segments or no authority each throw
        // InvalidParameterException, which BusinessProvider.query does not catch.
        if (uri == null || TextUtils.isEmpty(uri.getPath())) {
            throw new InvalidParameterException("invalid uri:" + uri);
        }
        String authority = uri.getAuthority();
        List<String> pathSegments = uri.getPathSegments();
        if (pathSegments == null || pathSegments.isEmpty() || TextUtils.isEmpty(authority)) {
            throw new InvalidParameterException("invalid uri:" + uri);
        }
        route = new RouteEndpoint(authority, pathSegments.get(0));
        action = pathSegments.size() > 1 ? pathSegments.get(1) : null;
    }

}

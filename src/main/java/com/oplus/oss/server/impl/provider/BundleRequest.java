/*
 * Adapts the arguments of ContentProvider.call into a BizRequest: authority and path pick the
 * handler, action is passed to that handler as the method name, and extras are its arguments.
 */
package com.oplus.oss.server.impl.provider;

import android.os.Bundle;

import com.oplus.oss.server.api.BizRequest;
import com.oplus.oss.server.api.ServiceTarget;

public class BundleRequest implements BizRequest {
    public RouteEndpoint route;
    public String action;
    public Bundle extras;

    public BundleRequest(String authority, String path, String action, Bundle extras) {
        this.extras = extras;
        initRoute(authority, path, action);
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

    /**
     * This method is final, so the constructor's call to it cannot reach a subclass override.
     */
    public final void initRoute(String authority, String path, String action) {
        this.route = new RouteEndpoint(authority, path);
        this.action = action;
    }

}

/*
 * Holds an immutable authority and path pair that serves as the ServiceTarget for both request
 * types; the provider authority is reported as the package name.
 */
package com.oplus.oss.server.impl.provider;

import com.oplus.oss.server.api.ServiceTarget;

public class RouteEndpoint implements ServiceTarget {
    public final String authority;
    public final String path;

    public RouteEndpoint(String authority, String path) {
        this.authority = authority;
        this.path = path;
    }

    @Override
    public String getPackageName() {
        return authority;
    }

    @Override
    public String getPath() {
        return path;
    }
}

package com.oplus.oss.server.api;

public interface ServiceTarget {
    /**
     * Get package name of service.
     *
     * @return a package name.
     */
    String getPackageName();

    /**
     * Get path for service.
     *
     * @return a path for service.
     */
    String getPath();
}

/*
 * Exposes the shared base app-update observer in this package, adding no behavior.
 */
package com.valberen.sauaar.client;

import com.valberen.sau.common.client.BaseAppUpdateObserver;

public class AppUpdateObserver extends BaseAppUpdateObserver {

    public AppUpdateObserver() {
        super();
    }
}

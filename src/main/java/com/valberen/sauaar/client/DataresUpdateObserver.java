/*
 * Exposes the shared base Datares update observer in this package, adding no behavior.
 */
package com.valberen.sauaar.client;

import com.valberen.sau.common.client.BaseDataresUpdateObserver;

public class DataresUpdateObserver extends BaseDataresUpdateObserver {

    public DataresUpdateObserver() {
        super();
    }
}

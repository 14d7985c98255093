/*
 * Hands out one process-wide app-update agent that wraps a client built from the application
 * context and an optional observer.
 */
package com.valberen.sauaar.client;

import android.content.Context;

import com.valberen.sau.common.client.BaseAppUpdateAgent;
import com.valberen.sau.common.client.SauUpdateClient;

public class SauAppUpdateAgent extends BaseAppUpdateAgent {

    private static SauAppUpdateAgent sSauAppUpdateAgent = null;

    /**
     * A client is built on every call, but once the instance exists that instance is returned and
     * the newly built client goes unused.
     */
    public static SauAppUpdateAgent getInstance(Context context, AppUpdateObserver observer) {
        SauUpdateClient client = SauUpdateClient.forAppUpdate(context.getApplicationContext(), observer);
        if (sSauAppUpdateAgent == null) {
            sSauAppUpdateAgent = new SauAppUpdateAgent(client);
        }
        return sSauAppUpdateAgent;
    }

    public static SauAppUpdateAgent getInstance(Context context) {
        // Passes a null observer.
        return getInstance(context, null);
    }

    private SauAppUpdateAgent(SauUpdateClient client) {
        super(client);
    }
}

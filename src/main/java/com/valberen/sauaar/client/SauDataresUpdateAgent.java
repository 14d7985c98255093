/*
 * Hands out one process-wide Datares update agent that wraps a client built from the application
 * context and an optional observer.
 */
package com.valberen.sauaar.client;

import android.content.Context;

import com.valberen.sau.common.client.BaseDataresUpdateAgent;
import com.valberen.sau.common.client.SauUpdateClient;

public class SauDataresUpdateAgent extends BaseDataresUpdateAgent {

    private static SauDataresUpdateAgent sSauDataresUpdateAgent = null;

    /**
     * A client is built on every call, but only the first call's client reaches the agent; later
     * calls return the existing instance and drop the new client.
     */
    public static SauDataresUpdateAgent getInstance(Context context, DataresUpdateObserver observer) {
        SauUpdateClient client = SauUpdateClient.forDataresUpdate(context.getApplicationContext(), observer);
        if (sSauDataresUpdateAgent == null) {
            sSauDataresUpdateAgent = new SauDataresUpdateAgent(client);
        }
        return sSauDataresUpdateAgent;
    }

    public static SauDataresUpdateAgent getInstance(Context context) {
        // Passes a null observer.
        return getInstance(context, null);
    }

    private SauDataresUpdateAgent(SauUpdateClient client) {
        super(client);
    }
}

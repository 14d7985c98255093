// Stand-in for the update client's app-update agent (com.valberen.sau.common.client.BaseAppUpdateAgent).
package com.valberen.sau.common.client;

public class BaseAppUpdateAgent {
    private final SauUpdateClient mClient;

    protected BaseAppUpdateAgent(SauUpdateClient client) {
        mClient = client;
    }
}

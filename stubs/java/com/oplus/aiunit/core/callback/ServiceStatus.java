// Stand-in for the AI unit SDK's service connection callback (com.oplus.aiunit.core.callback.ServiceStatus).
package com.oplus.aiunit.core.callback;

public interface ServiceStatus {
    void onServiceConnect();

    void onServiceConnectFailed(int err);

    default void onServiceDisconnect() {
    }
}

/*
 * Callback combining ServiceLifecycle and ServiceStatus, with empty default bodies for both
 * connection callbacks.
 */
package com.oplus.aiunit.core.callback

interface DetectCallback : ServiceLifecycle, ServiceStatus {
    override fun onServiceConnect() {}

    override fun onServiceConnectFailed(err: Int) {}

}

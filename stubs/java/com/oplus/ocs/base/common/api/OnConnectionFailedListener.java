// Stand-in for the vendor service client's failed-connection listener
// (com.oplus.ocs.base.common.api.OnConnectionFailedListener) and its FailureCallback; the callers
// implement and call none of their members.
package com.oplus.ocs.base.common.api;

public interface OnConnectionFailedListener {
    /** Told when a connection fails. */
    interface FailureCallback {
    }
}

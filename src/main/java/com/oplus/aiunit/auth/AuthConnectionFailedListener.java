/*
 * Connection-failure listener that keeps the AuthConnection and FailureCallback passed at
 * construction; both fields are public, final and set once.
 */
package com.oplus.aiunit.auth;

import com.oplus.ocs.base.common.api.OnConnectionFailedListener;

public final class AuthConnectionFailedListener implements OnConnectionFailedListener {
    public final AuthConnection connection;
    public final FailureCallback failureCallback;

    public AuthConnectionFailedListener(AuthConnection connection, FailureCallback failureCallback) {
        this.connection = connection;
        this.failureCallback = failureCallback;
    }
}

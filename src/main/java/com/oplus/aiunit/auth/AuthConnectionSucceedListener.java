/*
 * Connection-success listener that keeps the AuthConnection passed at construction in a public
 * final field.
 */
package com.oplus.aiunit.auth;

import com.oplus.ocs.base.common.api.OnConnectionSucceedListener;

public final class AuthConnectionSucceedListener implements OnConnectionSucceedListener {
    public final AuthConnection connection;

    public AuthConnectionSucceedListener(AuthConnection connection) {
        this.connection = connection;
    }
}

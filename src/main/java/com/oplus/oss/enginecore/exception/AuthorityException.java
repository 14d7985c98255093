/*
 * Its protected constructor sets a null message, error code 0 and level 0.
 */
package com.oplus.oss.enginecore.exception;

public class AuthorityException extends AbstractException {
    protected AuthorityException() {
        super((String) null, 0, 0);
    }
}

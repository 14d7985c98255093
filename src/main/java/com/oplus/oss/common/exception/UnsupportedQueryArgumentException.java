/*
 * AbstractException subtype with only a protected no-argument constructor, passing null, 0 and 0.
 */
package com.oplus.oss.common.exception;

import com.oplus.oss.enginecore.exception.AbstractException;

public class UnsupportedQueryArgumentException extends AbstractException {
    protected UnsupportedQueryArgumentException() {
        super((String) null, 0, 0);
    }
}

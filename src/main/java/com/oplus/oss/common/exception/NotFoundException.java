/*
 * AbstractException subtype forwarding its string and int, plus a fixed third argument of 1.
 */
package com.oplus.oss.common.exception;

import com.oplus.oss.enginecore.exception.AbstractException;

public class NotFoundException extends AbstractException {
    public NotFoundException(String str, int i) {
        super(str, i, 1);
    }
}

/*
 * AbstractException subtype whose constructor forwards its string and int, with 1 as a fixed third
 * argument.
 */
package com.oplus.oss.common.exception;

import com.oplus.oss.enginecore.exception.AbstractException;

public class IllegalConfigException extends AbstractException {
    public IllegalConfigException(String str, int i) {
        super(str, i, 1);
    }
}

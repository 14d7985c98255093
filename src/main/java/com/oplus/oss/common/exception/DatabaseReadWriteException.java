/*
 * AbstractException subtype built from either a caught Exception or a string, each forwarded with
 * its int and a fixed 1.
 */
package com.oplus.oss.common.exception;

import com.oplus.oss.enginecore.exception.AbstractException;

public class DatabaseReadWriteException extends AbstractException {
    public DatabaseReadWriteException(Exception exc, int i) {
        super(exc, i, 1);
    }

    public DatabaseReadWriteException(String str, int i) {
        super(str, i, 1);
    }
}

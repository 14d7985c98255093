/*
 * AbstractException subtype whose two-argument constructor fixes the third argument at 1, while
 * the three-argument form lets callers choose it.
 */
package com.oplus.oss.common.exception;

import com.oplus.oss.enginecore.exception.AbstractException;

public class IndexLimitedException extends AbstractException {
    public IndexLimitedException(String str, int i) {
        super(str, i, 1);
    }

    public IndexLimitedException(String str, int i, int i2) {
        super(str, i, i2);
    }
}

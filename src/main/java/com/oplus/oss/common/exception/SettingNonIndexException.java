/*
 * AbstractException subtype with only a protected no-argument constructor, passing null, 0 and 0.
 */
package com.oplus.oss.common.exception;

import com.oplus.oss.enginecore.exception.AbstractException;

public class SettingNonIndexException extends AbstractException {
    protected SettingNonIndexException() {
        super((String) null, 0, 0);
    }
}

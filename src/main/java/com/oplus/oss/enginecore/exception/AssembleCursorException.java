/*
 * Unchecked exception with a message and error code, fixed at level 1.
 */
package com.oplus.oss.enginecore.exception;

public class AssembleCursorException extends AbstractException {
    public AssembleCursorException(final String message, final int errorCode) {
        super(message, errorCode, 1);
    }
}

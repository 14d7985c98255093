// Stand-in for the AI unit SDK's result codes (com.oplus.aiunit.core.protocol.common.ErrorCode).
package com.oplus.aiunit.core.protocol.common;

public enum ErrorCode {
    kErrorNone(0),
    kErrorInvalidParam(1),
    kErrorProcessFail(2),
    kErrorInvalidServiceState(3),
    kErrorNotSupport(4),
    kErrorAIUnitVersionNotSupported(5);

    private final int mValue;

    ErrorCode(int value) {
        mValue = value;
    }

    public int value() {
        return mValue;
    }

    public int getValue() {
        return mValue;
    }

    public int getCode() {
        return mValue;
    }
}

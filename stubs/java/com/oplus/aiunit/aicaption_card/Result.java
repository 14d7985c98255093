// Stand-in for the AI unit SDK's caption-card result (com.oplus.aiunit.aicaption_card.Result): the
// code of the call and its data.
package com.oplus.aiunit.aicaption_card;

import com.oplus.aiunit.core.protocol.common.ErrorCode;

public class Result<T> {
    private final ErrorCode mCode;
    private final T mData;

    public Result(ErrorCode code, T data) {
        mCode = code;
        mData = data;
    }

    public int getCode() {
        return mCode.value();
    }

    public String getMsg() {
        return mCode.name();
    }

    public T getData() {
        return mData;
    }
}

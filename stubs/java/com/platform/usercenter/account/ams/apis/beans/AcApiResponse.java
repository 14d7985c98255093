// Stand-in for the user-center account SDK's response (com.platform.usercenter.account.ams.apis.beans.AcApiResponse).
package com.platform.usercenter.account.ams.apis.beans;

public class AcApiResponse<T> {
    /** No account of the stand-in's type, with a token, is on the device. */
    public static final int CODE_NOT_SIGNED_IN = 30001;
    private final boolean mSuccess;
    private final int mCode;
    private final String mMsg;
    private final T mData;

    public AcApiResponse(boolean success, int code, String msg, T data) {
        mSuccess = success;
        mCode = code;
        mMsg = msg;
        mData = data;
    }

    public static <T> AcApiResponse<T> notSignedIn() {
        return new AcApiResponse<>(false, CODE_NOT_SIGNED_IN, "not signed in", null);
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public int getCode() {
        return mCode;
    }

    public String getMsg() {
        return mMsg;
    }

    public T getData() {
        return mData;
    }
}

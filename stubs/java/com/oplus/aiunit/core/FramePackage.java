// Stand-in for the AI unit SDK's message frame (com.oplus.aiunit.core.FramePackage): string
// parameters plus an error code and message, sent across IAIMessenger.
package com.oplus.aiunit.core;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import com.oplus.aiunit.core.base.BaseAiUnit;
import com.oplus.aiunit.core.protocol.common.ErrorCode;

public class FramePackage implements Parcelable {
    private static final String KEY_ERROR_CODE = "package::error_code";
    private static final String KEY_ERROR_MESSAGE = "package::error_message";
    private final Bundle mParams;

    public FramePackage() {
        mParams = new Bundle();
    }

    private FramePackage(Bundle params) {
        mParams = params;
    }

    public void setParam(String key, String value) {
        mParams.putString(key, value);
    }

    public String getParam(String key) {
        return mParams.getString(key);
    }

    /** Copies the string parameters into an input slot. */
    public void copyTo(BaseAiUnit input) {
        for (String key : mParams.keySet()) {
            Object value = mParams.get(key);
            if (value instanceof String) input.setParam(key, (String) value);
        }
    }

    public void setError(int code, String message) {
        mParams.putInt(KEY_ERROR_CODE, code);
        mParams.putString(KEY_ERROR_MESSAGE, message);
    }

    public void setErrorCode(ErrorCode code) {
        setError(code.value(), code.name());
    }

    public int errorCode() {
        return mParams.getInt(KEY_ERROR_CODE, 0);
    }

    public String errorMessage() {
        return mParams.getString(KEY_ERROR_MESSAGE);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(mParams);
    }

    public void readFromParcel(Parcel in) {
        mParams.clear();
        mParams.putAll(in.readBundle(getClass().getClassLoader()));
    }

    public static final Creator<FramePackage> CREATOR = new Creator<FramePackage>() {
        @Override
        public FramePackage createFromParcel(Parcel in) {
            return new FramePackage(in.readBundle(FramePackage.class.getClassLoader()));
        }

        @Override
        public FramePackage[] newArray(int size) {
            return new FramePackage[size];
        }
    };
}

/*
 * Packs a handler's Bundle, or a failure status, into one reply Bundle for ContentProvider.call.
 * The nested factory is the callback AbstractChannel uses to build that reply.
 */
package com.oplus.oss.server.impl;

import android.os.Bundle;

import com.oplus.oss.server.api.Result;

/**
 * Result carrying a Bundle payload plus a status code and message; code 0 means success.
 */
public class BundleResponse implements Result<Bundle> {

    public final int code;
    public final String message;
    public final Bundle data;

    public BundleResponse(int code, String message) {
        this.message = message;
        this.code = code;
        this.data = null;
    }

    /**
     * AbstractChannel reaches onSuccess only with a non-null value, so on that path data is never
     * null.
     */
    public BundleResponse(Bundle data) {
        this.code = 0;
        this.message = "success";
        this.data = data;
    }

    @Override
    public Bundle getValue() {
        // Builds a fresh Bundle on every call with the keys code, message and data. For a failure,
        // data is null, so the caller sees for example code 501, message "unknown" and data null.
        Bundle bundle = new Bundle();
        bundle.putInt("code", code);
        bundle.putString("message", message);
        bundle.putParcelable("data", data);
        return bundle;
    }

    public static class BundleResponseFactory implements Result.Callback<Bundle> {

        @Override
        public BundleResponse onProgress(int code) {
            return new BundleResponse(code, "unknown");
        }

        @Override
        public BundleResponse onError(int code, Exception e) {
            // The message is the exception's own message, which can be null.
            return new BundleResponse(code, e.getMessage());
        }

        @Override
        public BundleResponse onSuccess(Bundle bundle) {
            return new BundleResponse(bundle);
        }
    }

    @Override
    public String toString() {
        return new StringBuilder(getClass().getSimpleName())
                .append(":{")
                .append("code:").append(code).append(", ")
                .append("message:").append(message).append(", ")
                .append("data:").append(data == null ? "null" : data.toString())
                .append("}").toString();
    }
}

/*
 * Wraps a handler's Cursor, or an empty MatrixCursor with no columns on failure, and writes the
 * status into the cursor's extras. A query caller therefore reads the rows and the status from one
 * Cursor. CursorResponseFactory is the callback CursorChannel gives to AbstractChannel.
 */
package com.oplus.oss.server.impl;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;

import com.oplus.oss.server.api.Result;

/**
 * Result that returns a Cursor with the status code and message attached as the cursor's extras.
 */
public class CursorResponse implements Result<Cursor> {

    public final int code;
    public final String message;
    public final Bundle extras;
    public final Cursor cursor;

    public CursorResponse(int code, String message) {
        // Failures still return a cursor, but it has no columns and no rows;
        // BusinessProvider.query turns such a zero-count cursor into null.
        this.cursor = new MatrixCursor(new String[0]);
        this.message = message;
        this.code = code;
        this.extras = null;
    }

    public CursorResponse(Cursor cursor) {
        this.cursor = cursor;
        // The handler's own extras are captured here because getValue replaces them. The cursor
        // must be non-null, which AbstractChannel ensures before it calls onSuccess.
        this.extras = cursor.getExtras();
        this.code = 0;
        this.message = "success";
    }

    @Override
    public Cursor getValue() {
        Bundle bundle = new Bundle();
        bundle.putInt("code", code);
        bundle.putString("message", message);
        bundle.putParcelable("data", extras);
        // This overwrites the cursor's extras, so the handler's original extras survive only
        // nested under "data".
        cursor.setExtras(bundle);
        return cursor;
    }

    public static class CursorResponseFactory implements Result.Callback<Cursor> {

        @Override
        public CursorResponse onProgress(int code) {
            return new CursorResponse(code, "unknown");
        }

        @Override
        public CursorResponse onError(int code, Exception e) {
            return new CursorResponse(code, e.getMessage());
        }

        @Override
        public CursorResponse onSuccess(Cursor cursor) {
            return new CursorResponse(cursor);
        }

    }

    @Override
    public String toString() {
        return new StringBuilder(getClass().getSimpleName())
                .append(":{")
                .append("code:").append(code).append(", ")
                .append("message:").append(message).append(", ")
                .append("data:").append(cursor)
                .append("}").toString();
    }
}

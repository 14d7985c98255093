/*
 * Holds one external index request, with the caller, resource, request and result code, stamped
 * with its creation time. It converts itself to ContentValues for a row of the external table that
 * IndexEventDbHelper creates.
 */
package com.oplus.oss.enginecore.indexengine.event;

import android.content.ContentValues;

import com.oplus.oss.common.utils.TimeUtils;

public class ExternalIndexEvent implements IndexEvent {
    public final String caller;
    /**
     * Set once at construction, in seconds as TimeUtils.currentTimeSeconds gives them.
     */
    public final long createdTime = TimeUtils.currentTimeSeconds();
    public final String resource;
    public final String request;
    public final int result;

    public ExternalIndexEvent(String caller, String resource, String request, int result) {
        this.caller = caller;
        this.resource = resource;
        this.request = request;
        this.result = result;
    }

    /**
     * Keys match the external table's columns; id is not set, so SQLite assigns it through the
     * INTEGER PRIMARY KEY.
     */
    public ContentValues toContentValues() {
        ContentValues contentValue = new ContentValues();
        contentValue.put("time", Long.valueOf(this.createdTime));
        contentValue.put("caller", this.caller);
        contentValue.put("resource", this.resource);
        contentValue.put("request", this.request);
        contentValue.put("result", Integer.valueOf(this.result));
        return contentValue;
    }

    @Override
    public String toString() {
        return "ExternalIndexEvent{mTime=" + this.createdTime + ", mCaller=" + this.caller + ", mResource=" + this.resource + ", mRequest=" + this.request + ", mResult=" + this.result + '}';
    }
}

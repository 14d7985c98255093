/*
 * Error that records where it came from besides a message and code, and reports all three as one
 * JSON text through both getMessage and toString.
 */
package com.search.dalib;

import com.search.queryparser.exception.AbstractException;

import org.json.JSONException;
import org.json.JSONObject;

public class DAException extends AbstractException {
    private String mSource;

    /**
     * Uses the fixed source label "DA".
     */
    public DAException(String message, int errorCode) {
        super(message, errorCode);
        mSource = "DA";
    }

    public DAException(String source, String message,int errorCode) {
        super(message,errorCode);
        mSource = source;
    }
    @Override
    public String getMessage() {
        return toString();
    }

    @Override
    public String toString() {
        JSONObject retJo = new JSONObject();
        try {
            retJo.put("source", mSource);
            retJo.put("message", mMessage);
            retJo.put("errorCode", mErrorCode);
        } catch (JSONException e) {
            // If building the JSON fails, falls back to the superclass's text with the source
            // appended.
            return super.toString() + ",\"source:" + mSource;
        }
        return retJo.toString();
    }
}

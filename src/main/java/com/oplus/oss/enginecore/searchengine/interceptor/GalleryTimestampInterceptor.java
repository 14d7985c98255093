/*
 * Rewrites gallery search requests from the quick-search caller so that every sorter named
 * TimestampPayloadSorter becomes GalleryTimestampPayloadSorter. matches first applies the base
 * gates: resource "gallery", that one calling app, and any search type. It then parses the request
 * JSON into the shared parsedRequest field and accepts the request only when
 * searchStrategy.customStrategyID is "1". handleRequest edits that parsed object and writes it
 * back under "request", so it relies on matches having just run on the same bundle.
 */
package com.oplus.oss.enginecore.searchengine.interceptor;

import android.os.Bundle;

import com.oplus.oss.common.utils.DmpLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryTimestampInterceptor extends AbstractRequestInterceptor {

    /**
     * Written by matches and read by handleRequest on the single shared instance, so it holds the
     * most recently parsed request.
     */
    public JSONObject parsedRequest;

    public GalleryTimestampInterceptor() {
        supportedResources.add("gallery");
        acceptAnySearchType = true;
        supportedCallingApps.add("com.heytap.quicksearchbox");
    }

    public static GalleryTimestampInterceptor getInstance() {
        return GalleryTimestampInterceptor.InstanceHolder.getInstance();
    }

    @Override
    public void handleRequest(Bundle queryArgs) {
        if (parsedRequest != null) {
            try {
                // A missing sortBy array, or an entry without a sorter key, throws before
                // putString, so the bundle keeps its original request.
                JSONArray sortBys = parsedRequest.getJSONArray("sortBy");
                for (int i = 0; i < sortBys.length(); i++) {
                    JSONObject sorterObject = sortBys.getJSONObject(i);
                    if ("TimestampPayloadSorter".equals(sorterObject.getString("sorter"))) {
                        sorterObject.put("sorter", "GalleryTimestampPayloadSorter");
                    }
                }
                queryArgs.putString("request", parsedRequest.toString());
            } catch (JSONException e) {
                DmpLog.info("QuicksearchTimestampsorterAdaptInterceptor", "failed to intercept request due to JSONException : " + e);
            }
        }
    }

    @Override
    public boolean matches(Bundle queryArgs, String callingApp) {
        if (!super.matches(queryArgs, callingApp)) {
            return false;
        }

        boolean isGalleryTimeStampIntercept = true;
        try {
            parsedRequest = new JSONObject(queryArgs.getString("request"));
            // 仅当customStrategyID为1时才对请求进行拦截
            isGalleryTimeStampIntercept = "1".equals(parsedRequest.getJSONObject("searchStrategy").getString("customStrategyID"));
        } catch (JSONException e) {
            DmpLog.info("QuicksearchTimestampsorterAdaptInterceptor", "parse request json failed,do NOT intercept this request");
            isGalleryTimeStampIntercept = false;
        }

        return isGalleryTimeStampIntercept;
    }

    /**
     * Holder class, so the single instance is created the first time getInstance is called.
     */
    public static class InstanceHolder {
        public static final GalleryTimestampInterceptor INSTANCE = new GalleryTimestampInterceptor();

        public static GalleryTimestampInterceptor getInstance() {
            return GalleryTimestampInterceptor.InstanceHolder.INSTANCE;
        }
    }
}

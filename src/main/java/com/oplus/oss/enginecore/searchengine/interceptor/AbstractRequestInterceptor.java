/*
 * Decides whether a search query Bundle should be rewritten and, if so, passes it to a subclass.
 * process calls matches and runs handleRequest only when matches returns true. matches accepts a
 * request only when the calling app, the search type and the resource index all pass, each through
 * its accept-any flag or by being in its set. Subclasses fill the sets and flags in their
 * constructors and may override the three lookup methods.
 */
package com.oplus.oss.enginecore.searchengine.interceptor;

import android.os.Bundle;
import android.text.TextUtils;

import com.oplus.oss.common.utils.DmpLog;

import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractRequestInterceptor {
    public HashSet<String> supportedSearchTypes;
    public boolean acceptAnySearchType;

    public HashSet<String> supportedCallingApps;
    public boolean acceptAnyCallingApp;

    public HashSet<String> supportedResources;
    public boolean acceptAnyResource;

    public AbstractRequestInterceptor() {
        acceptAnySearchType = false;
        supportedSearchTypes = new HashSet<>();

        acceptAnyCallingApp = false;
        supportedCallingApps = new HashSet<>();

        acceptAnyResource = false;
        supportedResources = new HashSet<>();
    }

    public String resolveCallingApp(Bundle queryArgs, String callingApp) {
        return callingApp;
    }

    /**
     * Reads the "index" field of the JSON string stored under "request". An empty or absent
     * string, a missing key or unparsable JSON all return "InvalidResource", which only matches if
     * a subclass adds it to supportedResources.
     */
    public String getResourceIndex(Bundle queryArgs) {
        final String request = queryArgs.getString("request");
        if (!TextUtils.isEmpty(request)) {
            try {
                JSONObject requestJson = new JSONObject(request);
                if (requestJson.has("index")) {
                    return requestJson.getString("index");
                }
            } catch (JSONException jsonException) {
                DmpLog.info("AbstractRequestInterceptor", "request in query bundle parse error!");
            }
        }
        return "InvalidResource";
    }

    public String getSearchType(Bundle queryArgs) {
        return queryArgs.getString("searchType");
    }

    public void process(Bundle queryArgs, String callingApp) {
        if (matches(queryArgs, callingApp)) {
            handleRequest(queryArgs);
        }
    }

    public abstract void handleRequest(Bundle queryArgs);

    public boolean matches(Bundle queryArgs, String callingApp) {
        final String resolvedCallingApp = resolveCallingApp(queryArgs, callingApp);
        // Because of ||, a set lookup and its extractor run only when that gate's accept-any flag
        // is false, so the request JSON is not parsed when acceptAnyResource is set.
        boolean appValid = acceptAnyCallingApp || supportedCallingApps.contains(resolvedCallingApp);
        boolean searchTypeValid = acceptAnySearchType || supportedSearchTypes.contains(getSearchType(queryArgs));
        boolean resourceValid = acceptAnyResource || supportedResources.contains(getResourceIndex(queryArgs));

        return appValid && searchTypeValid && resourceValid;

    }
}

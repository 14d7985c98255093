/*
 * Dispatches bundle requests by method name; only "query_analyze" is handled, by the
 * QueryParserProxy singleton, and any other method returns null.
 */
package com.oplus.oss.server;

import android.os.Bundle;

import com.oplus.oss.enginecore.searchengine.queryparser.QueryParserProxy;
import com.oplus.oss.server.impl.BundleHandler;

public class SearchAnalysisService implements BundleHandler {
    public Bundle analyzeQuery(Bundle value) {
        return QueryParserProxy.getInstance().analyzeBundle(value);
    }

    @Override
    public Bundle call(String method, Bundle value) {
        // Calling equals on the literal keeps a null method from throwing.
        if ("query_analyze".equals(method)) {
            return analyzeQuery(value);
        }
        return null;
    }
}

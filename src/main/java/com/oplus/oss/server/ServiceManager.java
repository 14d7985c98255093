/*
 * Maps a request's package name and path to a handler and caches it, with one map for bundle-style
 * call handlers and one for cursor-style query handlers. getCallService and getQueryService build
 * a "package~path" key and look it up under that map's lock. On a miss they go through the
 * ByRequest method, which checks the package and path, and then the create method, which switches
 * on the path. Whatever comes back, null included, is stored, so each key is resolved once and
 * later lookups return the same instance.
 */
package com.oplus.oss.server;

import android.text.TextUtils;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.search.SearchBundleProcessor;
import com.oplus.oss.server.api.ServiceTarget;
import com.oplus.oss.server.impl.BundleHandler;
import com.oplus.oss.server.impl.CursorHandler;

import java.util.HashMap;

/**
 * ServiceManager is a service for getting BizCallService and BizQueryService instances
 * according to the request.
 */
public class ServiceManager {

    /**
     * Static single instance returned by getInstance, so both caches are shared by every caller.
     */
    public static final ServiceManager INSTANCE = new ServiceManager();
    public final HashMap<String, BundleHandler> callServices = new HashMap<>();
    public final HashMap<String, CursorHandler> queryServices = new HashMap<>();

    public static ServiceManager getInstance() {
        return INSTANCE;
    }

    public final BundleHandler createCallService(String method) {
        BundleHandler service;
        switch (method) {
            case "aisearch" -> service = new AiSearchRequestHandler();
            case "analyze" -> service = new SearchAnalysisService();
            case "main" -> service = new MainService();
            case "index" -> service = new IndexService();
            case "appFunction" -> service = new SearchBundleProcessor();
            // Unknown paths still get a MainService, so a call request for the accepted package
            // with a non-empty path never yields null.
            default -> {
                DmpLog.info("ServiceManager", "createBizCallService, unknown: " + method);
                service = new MainService();
            }
        }
        return service;
    }

    public final CursorHandler createQueryService(String method) {
        CursorHandler service;
        switch (method) {
            case "search" -> service = new SearchService();
            default -> {
                DmpLog.info("ServiceManager", "createBizQueryService, unknown: " + method);
                // Unlike the call side, any path other than "search" yields null, and
                // getQueryService caches that null.
                service = null;
            }
        }
        return service;
    }

    public final BundleHandler createCallServiceByRequest(ServiceTarget request) {
        BundleHandler service = null;
        // Any other package, or an empty or null path, gives null; the path is checked first
        // because a switch on a null string throws.
        if ("com.oplus.dmp.server".equals(request.getPackageName())) {
            if (!TextUtils.isEmpty(request.getPath())) {
                service = createCallService(request.getPath());
            } else {
                DmpLog.info("ServiceManager", "create bundle service failed: no valid method");
            }
        }

        return service;
    }

    public final CursorHandler createQueryServiceByRequest(ServiceTarget request) {
        CursorHandler service = null;
        if ("com.oplus.dmp.server".equals(request.getPackageName())) {
            if (!TextUtils.isEmpty(request.getPath())) {
                service = createQueryService(request.getPath());
            } else {
                DmpLog.info("ServiceManager", "create cursor service failed: no valid path");
            }
        }

        return service;
    }

    public BundleHandler getCallService(ServiceTarget request) {
        final String cacheKey = buildCacheKey(request);
        BundleHandler service;
        synchronized (callServices) {
            service = callServices.get(cacheKey);
            // The containsKey test tells a cached null apart from a missing entry, so a request
            // that resolved to null is not rebuilt on every call.
            if (service == null && !callServices.containsKey(cacheKey)) {
                service = createCallServiceByRequest(request);
                callServices.put(cacheKey, service);
            }
        }
        return service;
    }

    public CursorHandler getQueryService(ServiceTarget request) {
        final String cacheKey = buildCacheKey(request);
        CursorHandler service;
        synchronized (queryServices) {
            service = queryServices.get(cacheKey);
            if (service == null && !queryServices.containsKey(cacheKey)) {
                service = createQueryServiceByRequest(request);
                queryServices.put(cacheKey, service);
            }
        }
        return service;
    }

    /**
     * Package "com.oplus.dmp.server" with path "search" gives "com.oplus.dmp.server~search"; a
     * null path becomes the text "null".
     */
    public final String buildCacheKey(ServiceTarget request) {
        return request.getPackageName() + "~" + request.getPath();
    }
}

/*
 * Process-wide cache of SearchIndex objects, with one map keyed by package name and one keyed by
 * single resource name. computeIfAbsent builds each index once per key. Every later request for
 * that key then reuses the resource list read from ConfigManager and the statuses captured when
 * the index was built.
 */
package com.oplus.oss.bussiness.framework.search;

import com.oplus.oss.config.ConfigManager;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class SearchIndexRegistry {
    public final static SearchIndexRegistry instance = new SearchIndexRegistry();

    public final ConcurrentHashMap<String, SearchIndex> byPackage = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, SearchIndex> byResource = new ConcurrentHashMap<>();

    public static SearchIndexRegistry getInstance() {
        return instance;
    }

    public SearchIndex getByPackage(String packageName) {
        return byPackage.computeIfAbsent(packageName, this::createForPackage);
    }

    public SearchIndex getByResource(String resource) {
        return byResource.computeIfAbsent(resource, this::createForResource);
    }

    public SearchIndex createForPackage(String packageName) {
        List<String> list = ConfigManager.getInstance().getResourcesByPackage(packageName);
        return new SearchIndex(list);
    }

    public final SearchIndex createForResource(String resource) {
        return new SearchIndex(Collections.singletonList(resource));
    }
}

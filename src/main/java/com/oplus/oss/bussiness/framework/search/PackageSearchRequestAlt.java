/*
 * Search request keyed by a package name whose SearchIndex comes from the registry's per-package
 * cache and is initialized at construction. isBlocked asks ConfigManager about the package with a
 * false flag, and prepare fetches non-index settings only when the index includes "settings".
 */
package com.oplus.oss.bussiness.framework.search;

import android.net.Uri;
import android.os.Bundle;

import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.enginecore.indexengine.IndexHelper;

public class PackageSearchRequestAlt extends SearchRequest {
    public final SearchIndex index;
    public PackageSearchRequestAlt(String name, Uri uri, Bundle queryArgs) {
        super(name, uri, queryArgs);
        this.index = SearchIndexRegistry.getInstance().getByPackage(name);
        if (index != null) {
            index.initResources();
        }
    }

    @Override
    public String getPackageName() {
        return super.getName();
    }

    @Override
    public SearchIndex getIndex() {
        return index;
    }

    @Override
    public boolean isBlocked() {
        return ConfigManager.getInstance().isPackageBlocked(getPackageName(), false);
    }

    @Override
    public void prepare() {
        if (index != null && index.hasResource("settings")) {
            IndexHelper.fetchNonIndexSettings();
        }
    }
}

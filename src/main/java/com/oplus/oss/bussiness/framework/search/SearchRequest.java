/*
 * Abstract base for search requests. It holds the name, URI and query args, while subclasses
 * supply the index, the package used for block checks, the block decision and any preparation
 * step. checkAuthority accepts every request unless a subclass overrides it.
 */
package com.oplus.oss.bussiness.framework.search;

import android.net.Uri;
import android.os.Bundle;

import com.oplus.oss.enginecore.exception.AuthorityException;
import com.oplus.oss.enginecore.exception.IllegalRequestArgumentException;

public abstract class SearchRequest {
    public final String name;
    public final Bundle queryArgs;
    public final Uri uri;
    public SearchRequest(String name, Uri uri, Bundle queryArgs) {
        // A null bundle is allowed only when uri is also null; otherwise construction fails with
        // code 3.
        if (uri != null && queryArgs == null) {
            throw new IllegalRequestArgumentException("queryArgs is null for search", 3);
        }
        this.name = name;
        this.queryArgs = queryArgs;
        this.uri = uri;
    }

    public final String getName() {
        return name;
    }

    public abstract SearchIndex getIndex();

    public abstract String getPackageName();

    public abstract boolean isBlocked();

    public abstract void prepare();

    public boolean checkAuthority() throws AuthorityException {
        return true;
    }
}

// Stand-in for the vendor service client base (com.oplus.ocs.base.common.api.OplusApi): holds the
// client's API, options and settings, and caches the client under its API's key until released.
// The vendor service it connects to is absent here; the client is only cached.
package com.oplus.ocs.base.common.api;

import android.content.Context;
import com.oplus.ocs.base.internal.ClientSettings;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OplusApi<O extends Api.ApiOptions, T> {
    private static final Map<Api.ClientKey, OplusApi<?, ?>> CLIENTS = new ConcurrentHashMap<>();

    private final Context mContext;
    private final Api<O> mApi;
    private final O mOptions;
    private final ClientSettings mSettings;
    private final boolean mAuthSwitchOn;

    public OplusApi(Context context, Api<O> api, O options, ClientSettings settings, boolean authSwitchOn) {
        mContext = context;
        mApi = api;
        mOptions = options;
        mSettings = settings;
        mAuthSwitchOn = authSwitchOn;
    }

    protected void addThis2Cache() {
        CLIENTS.put(mApi.getClientKey(), this);
    }

    /** Drops the cached client of this API if it is this one. */
    protected void releaseClientKey() {
        CLIENTS.remove(mApi.getClientKey(), this);
    }
}

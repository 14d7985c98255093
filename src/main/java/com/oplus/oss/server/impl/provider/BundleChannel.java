/*
 * Gives AbstractChannel its two hooks for ContentProvider.call traffic. BusinessProvider also uses
 * its factory directly to answer 501 when the app is unavailable.
 */
package com.oplus.oss.server.impl.provider;

import android.os.Bundle;

import com.oplus.oss.server.ServiceManager;
import com.oplus.oss.server.api.Result;
import com.oplus.oss.server.api.ServiceTarget;
import com.oplus.oss.server.impl.AbstractChannel;
import com.oplus.oss.server.impl.BundleHandler;
import com.oplus.oss.server.impl.BundleResponse;

/**
 * Serves ContentProvider.call. Handlers come from ServiceManager's call services, and results are
 * wrapped as BundleResponse.
 */
public class BundleChannel extends AbstractChannel<Bundle> {

    @Override
    public Result.Callback<Bundle> getResultCallback() {
        return new BundleResponse.BundleResponseFactory();
    }

    @Override
    public BundleHandler handle(ServiceTarget target) {
        // A null lookup result makes handleRequest answer with code 501.
        return ServiceManager.getInstance().getCallService(target);
    }
}

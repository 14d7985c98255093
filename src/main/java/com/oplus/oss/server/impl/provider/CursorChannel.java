/*
 * Gives AbstractChannel its hooks for Bundle-argument queries; BusinessProvider.query passes it a
 * CursorRequest parsed from the uri.
 */
package com.oplus.oss.server.impl.provider;

import android.database.Cursor;

import com.oplus.oss.server.ServiceManager;
import com.oplus.oss.server.api.Result;
import com.oplus.oss.server.api.ServiceTarget;
import com.oplus.oss.server.impl.AbstractChannel;
import com.oplus.oss.server.impl.CursorHandler;
import com.oplus.oss.server.impl.CursorResponse;

/**
 * Serves Bundle-argument queries. Handlers come from ServiceManager's query services, and results
 * are wrapped as CursorResponse.
 */
public class CursorChannel extends AbstractChannel<Cursor> {

    @Override
    public Result.Callback<Cursor> getResultCallback() {
        return new CursorResponse.CursorResponseFactory();
    }

    @Override
    public CursorHandler handle(ServiceTarget target) {
        // A null lookup makes handleRequest return an empty cursor with code 501, which
        // BusinessProvider.query then turns into null.
        return ServiceManager.getInstance().getQueryService(target);
    }

}

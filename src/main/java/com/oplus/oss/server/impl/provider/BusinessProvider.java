/*
 * Exposes the service layer to other apps as a ContentProvider: the Bundle-argument query is
 * served by cursorChannel, call is served by bundleChannel, and the other operations throw. Each
 * served request holds one AppInitializer permit throughout. It checks that the app is available
 * for the calling package and that storage is free, lowers thread priority, and adds the caller's
 * package and language to the extras before dispatch.
 */
package com.oplus.oss.server.impl.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;

import com.oplus.oss.common.eventtrack.AIAskEvent;
import com.oplus.oss.common.eventtrack.BuriedManager;
import com.oplus.oss.common.eventtrack.BuriedModel;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.LocaleUtils;
import com.oplus.oss.enginecore.exception.NormalException;
import com.oplus.oss.enginecore.storageengine.utils.StorageUtils;
import com.oplus.oss.initialization.AppInitializer;

public class BusinessProvider extends ContentProvider {

    public final BundleChannel bundleChannel = new BundleChannel();
    public final CursorChannel cursorChannel = new CursorChannel();

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, Bundle queryArgs, CancellationSignal cancellationSignal) {
        try {
            // The permit is acquired before the try so that finally releases only a permit
            // actually taken; an interrupt is reported with code 7002 and rethrown.
            AppInitializer.getInstance().acquirePermit();
        } catch (InterruptedException e) {
            DmpLog.error("BusinessProvider", "acquire permit happen exception , " + AppInitializer.getInstance().describePermits());
            BuriedManager.getInstance().submit(BuriedModel.createExceptionEventSimple(
                    new NormalException(e, 7002),
                    e.toString()));
            throw new UnsupportedOperationException(e.toString());
        }
        try {
            if (!AppInitializer.getInstance().isAppAvailable("sdkQuery", getCallingPackage())) {
                DmpLog.report("BusinessProvider", "query failed due to init failed");
                // Here query returns null, whereas call answers with a 501 Bundle.
                return null;
            }
            // Serve the request at background priority
            android.os.Process.setThreadPriority(10);
            checkStorage();
            long start = System.currentTimeMillis();
            // A bad uri makes this constructor throw outside the channel's try, so the caller gets
            // the exception rather than a 400 cursor. A non-null queryArgs Bundle is changed in
            // place.
            CursorRequest request = new CursorRequest(uri, withLanguage(withCallingPackage(queryArgs)));
            Cursor cursor = cursorChannel.handleRequest(request);
            long duration = System.currentTimeMillis() - start;
            AIAskEvent.Companion.traceSearchForMixSearch(request.getExtras(), start, cursor);
            DmpLog.debug("BusinessProvider", "query cost: " + duration);
            // Failure results from CursorResponse are empty cursors, so codes 400, 500 and 501 all
            // end here as null and their status is never seen. An empty success also becomes null.
            if (cursor == null || cursor.getCount() == 0) {
                DmpLog.report("BusinessProvider", "Received empty cursor for uri: " + uri);
                return null;
            } else {
                return cursor;
            }
        } finally {
            AppInitializer.getInstance().releasePermit();
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        DmpLog.debug("BusinessProvider", "query not support");
        throw new UnsupportedOperationException("query by selection: Not support");
    }

    /**
     * Both callers run this inside the permit's try, so the OperationCanceledException still lets
     * the permit be released.
     */
    public final void checkStorage() {
        if (StorageUtils.isLowStorageCached()) {
            throw new OperationCanceledException("available storage is not enough");
        }
    }

    /**
     * Returns the same Bundle, or a new one when given null, so chaining both helpers puts
     * callingPackage and language in one Bundle.
     */
    public final Bundle withCallingPackage(Bundle bundle) {
        Bundle extras = bundle;
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putString("callingPackage", getCallingPackage());
        return extras;
    }

    public final Bundle withLanguage(Bundle bundle) {
        Bundle extras = bundle;
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putString("language", LocaleUtils.getLanguageCode(getCallingPackage()));
        return extras;
    }

    @Override
    public Bundle call(String authority, String method, String arg, Bundle extras) {
        try {
            // Same permit rule as query, reported with code 7001.
            AppInitializer.getInstance().acquirePermit();
        } catch (InterruptedException e) {
            DmpLog.error("BusinessProvider", "acquire permit happen exception , " + AppInitializer.getInstance().describePermits());
            BuriedManager.getInstance().submit(BuriedModel.createExceptionEventSimple(
                    new NormalException(e, 7001),
                    e.toString()));
            throw new UnsupportedOperationException(e.toString());
        }
        try {
            if (!AppInitializer.getInstance().isAppAvailable("sdkCall", getCallingPackage())) {
                DmpLog.report("BusinessProvider", "call failed due to init failed");
                // Uses the channel's factory so the reply has the usual code, message and data
                // keys: code 501, message "unknown" and no data.
                return bundleChannel.getResultCallback().onProgress(501).getValue();
            }
            checkStorage();
            android.os.Process.setThreadPriority(10);
            // The method argument becomes the route path and arg becomes the action, so the
            // handler is looked up by authority and method and called with arg as its name.
            return bundleChannel.handleRequest(new BundleRequest(authority, method, arg, withLanguage(withCallingPackage(extras))));
        } finally {
            AppInitializer.getInstance().releasePermit();
        }
    }

    @Override
    public String getType(Uri uri) {
        DmpLog.debug("BusinessProvider", "getType not support");
        throw new UnsupportedOperationException("getType: Not support");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        DmpLog.debug("BusinessProvider", "insert not support");
        throw new UnsupportedOperationException("insert: Not support");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        DmpLog.debug("BusinessProvider", "delete not support");
        throw new UnsupportedOperationException("delete: Not support");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        DmpLog.debug("BusinessProvider", "update not support");
        throw new UnsupportedOperationException("update: Not support");
    }
}

/*
 * Hosts the compat daemon as a content provider whose only working entry point is call. onCreate
 * initializes the DaemonEngine singleton with the provider's context. call handles exit and pullUp
 * itself and forwards every other method to DaemonEngine.call; the query, insert, update, delete
 * and getType methods return null or 0.
 */
package com.oplus.oss.daemon.compat;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.PackageUtils;
import com.oplus.oss.enginecore.storageengine.utils.StorageUtils;

/** @Description 为了兼容处理，provider类 */
public class DaemonProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        DmpLog.info("DaemonProvider", "onCreate, init DaemonEngine");
        DaemonEngine.getInstance().init(getContext());
        return true;
    }

    @Override
    public Cursor query(
            Uri uri,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    // Disables the compat components and terminates the process
    public final void exitDaemon() {
        DmpLog.info("DaemonProvider", "call exit");
        // Disables both compat components before exiting, so neither can start again until
        // re-enabled, as pullUpCompatDaemon does.
        PackageUtils.setComponentEnabled(
                getContext(), false, DaemonReceiver.class);
        PackageUtils.setComponentEnabled(
                getContext(), false, DaemonProvider.class);
        System.exit(0);
    }

    @Override
    public Bundle call(String authority, String method, String arg, Bundle extras) {
        DmpLog.info(
                "DaemonProvider",
                "call, authority[" + authority + "], method[" + method + "], arg[" + arg + "]");
        // Under low storage every method, exit included, is ignored and returns null.
        if (StorageUtils.isLowStorageCached()) {
            DmpLog.info("DaemonProvider", "calling provider was ignored because available storage is not enough");
            return null;
        }
        if ("exit".equals(method)) {
            // Exit is deferred by one second on the main looper, so this call returns null to its
            // caller before the process ends.
            new Handler(Looper.getMainLooper())
                    .postDelayed(
                            () -> exitDaemon(),
                            1000);
        } else {
            if ("pullUp".equals(method)) {
                // Nothing to do: creating the provider to serve this call already ran onCreate and
                // initialized DaemonEngine.
                DmpLog.info("DaemonProvider", "just pull up daemon, do nothing here");
                return null;
            }
            return DaemonEngine.getInstance().call(getContext(), method, arg, extras);
        }
        return null;
    }
}

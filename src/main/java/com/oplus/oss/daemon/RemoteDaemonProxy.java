/*
 * Exposes a content provider whose only working entry point is call, which forwards method calls
 * from one allowed caller package to a RemoteWorkProcessor. The data methods return 0 or null.
 */
package com.oplus.oss.daemon;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.oplus.oss.common.eventtrack.BuriedManager;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.storageengine.utils.StorageUtils;

/**
 * 外部服务守护器。
 * 接收来自com.oplus.metis的调用请求，并转发。
 *
 */

public class RemoteDaemonProxy extends ContentProvider {

    /**
     * Created in onCreate; call rejects requests while it is null.
     */
    public RemoteWorkProcessor dispatcher;

    @Override
    public Bundle call(final String method, final String arg, final Bundle extras) {
        // 存储空间不足时不处理
        if (StorageUtils.isLowStorageCached()) {
            DmpLog.info("RemoteDaemonProxy", "calling provider was ignored because available storage is not enough");
            return null;
        }
        // 先上报事件
        String callingPkg = getCallingPackage();
        // The event context is set before the caller check, so it is set for rejected callers too.
        BuriedManager.getInstance().setEventContext(method, callingPkg);

        // Only calls whose calling package is com.oplus.metis are forwarded; any other caller,
        // including a null one, gets null back.
        if (!"com.oplus.metis".equals(callingPkg)) {
            DmpLog.report("RemoteDaemonProxy", "call daemon but illegal client: " + callingPkg);
            return null;
        }

        if (dispatcher == null) {
            DmpLog.report("RemoteDaemonProxy", "call daemon but process not init.");
            return null;
        }

        DmpLog.debug("RemoteDaemonProxy", "call, method:" + method + ", arg:" + arg);
        // The processing result is not passed back: call returns null whether the request was
        // forwarded, rejected or skipped for low storage.
        dispatcher.process(method, arg, extras);
        return null;
    }

    @Override // 本类仅用于远程调用
    public int delete(Uri uri, String s, String[] strings) {
        return 0;
    }

    @Override // 本类仅用于远程调用
    public String getType(Uri uri) {
        return null;
    }

    @Override // 本类仅用于远程调用
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override // 本类仅用于远程调用
    public boolean onCreate() {
        dispatcher = new RemoteWorkProcessor();
        return true;
    }

    @Override // 本类仅用于远程调用
    public Cursor query(Uri uri, String[] strings, String s, String[] strings1, String s1) {
        return null;
    }

    @Override // 本类仅用于远程调用
    public int update(Uri uri, ContentValues values, String s, String[] strings) {
        return 0;
    }

}

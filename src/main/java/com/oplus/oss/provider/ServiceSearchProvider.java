/*
 * Serves search calls and queries as a SearchProvider, running each one only while it holds a
 * permit from the AppInitializer singleton. If the thread is interrupted while waiting for a
 * permit, the provider logs the current permit state and submits an exception event, code 7005 for
 * call and 7006 for query. It then throws OperationCanceledException to the client. The inherited
 * callInternal and queryInternal do the actual work, and queries are built as RemoteSearchRequest
 * objects tagged with the calling package.
 */
package com.oplus.oss.provider;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;

import com.oplus.oss.bussiness.framework.search.RemoteSearchRequest;
import com.oplus.oss.bussiness.framework.search.SearchRequest;
import com.oplus.oss.common.eventtrack.BuriedManager;
import com.oplus.oss.common.eventtrack.BuriedModel;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.exception.NormalException;
import com.oplus.oss.initialization.AppInitializer;

public class ServiceSearchProvider extends SearchProvider {
    private static final String TAG = "ServiceSearchProvider";

    /**
     * 处理call消息
     */
    @Override
    public Bundle call(String authority, String method, String arg, Bundle extras) {
        // 返回的Bundle对象
        Bundle result = null;

        // 此处获取许可再开始call的逻辑
        try {
            // May block until a permit is free; an interrupt during the wait lands in the catch
            // below.
            AppInitializer.getInstance().acquirePermit();
        } catch (InterruptedException e) {
            DmpLog.error(TAG, "acquire permit happen exception , " + AppInitializer.getInstance().describePermits());

            // 埋点
            BuriedManager.getInstance().submit(BuriedModel.createExceptionEventSimple(new NormalException(e, 7005), e.toString()));

            throw new OperationCanceledException(e.toString());
        }

        // The try starts only after the permit is acquired, so a release happens only when an
        // acquire succeeded. The finally frees the permit even if callInternal throws.
        try {
            result = callInternal(method, arg, extras);
        } finally {
            // 释放许可
            AppInitializer.getInstance().releasePermit();
        }

        return result;
    }

    /**
     * 构造查询request对象
     */
    @Override
    public SearchRequest getQueryProcessor(Uri uri, Bundle extras) {
        // getCallingPackage identifies the client app that issued this query.
        return new RemoteSearchRequest(getCallingPackage(), uri, extras);
    }

    /**
     * 处理query消息
     */
    @Override
    public Cursor query(Uri uri, String[] projection, Bundle extras, CancellationSignal cancellationSignal) {
        Cursor result = null;

        // 此处获取许可再开始query的逻辑
        try {
            AppInitializer.getInstance().acquirePermit();
        } catch (InterruptedException e) {
            DmpLog.error(TAG, "acquire permit happen exception , " + AppInitializer.getInstance().describePermits());

            // 埋点
            BuriedManager.getInstance().submit(BuriedModel.createExceptionEventSimple(new NormalException(e, 7006), e.toString()));

            throw new OperationCanceledException(e.toString());
        }

        // The finally returns the permit even when queryInternal throws.
        try {
            result = queryInternal(uri, extras);
        } finally {
            // 释放许可
            AppInitializer.getInstance().releasePermit();
        }

        return result;
    }
}

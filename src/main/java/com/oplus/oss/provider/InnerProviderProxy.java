/*
 * Forwards named method calls to content providers by authority and posts change notifications for
 * content URIs, both through the app context from ContextUtils. callWithRemoteException does the
 * actual call and turns every failure into a RemoteException whose message carries the authority,
 * method and arg. The call overloads wrap it, log the failure, return null, and can also submit an
 * exception event. notifyChange builds a content URI with optional query parameters; it logs its
 * failures instead of throwing them.
 */
package com.oplus.oss.provider;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.RemoteException;

import com.oplus.oss.common.eventtrack.BuriedManager;
import com.oplus.oss.common.eventtrack.BuriedModel;
import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.exception.NormalException;

import java.util.Map;

public class InnerProviderProxy {
    private static final String TAG = "InnerProviderProxy";

    /**
     * Sends an empty Bundle and submits no exception event on failure.
     */
    public static Bundle call(final String authority, final String method) {
        return call(authority, method, null, new Bundle(), false);
    }

    public static Bundle call(final String authority, final String method, final String arg) {
        return call(authority, method, arg, new Bundle(), false);
    }

    /**
     * Passes extras through unchanged and turns on exception event submission, as does the Uri
     * overload that routes here.
     */
    public static Bundle call(final String authority, final String method, final String arg, final Bundle extras) {
        return call(authority, method, arg, extras, true);
    }

    /**
     * A null result means either a failure or a provider that returned null itself, so callers
     * cannot tell the two apart. Failures are logged, and when needBuriedForException is set they
     * are also submitted as an exception event with code 15000.
     */
    public static Bundle call(final String authority, final String method, final String arg, final Bundle extras, final boolean needBuriedForException) {
        Bundle result = null;
        try {
            result = callWithRemoteException(authority, method, arg, extras);
        } catch (RemoteException e) {
            final String message = String.format("authority[%s] method[%s] arg[%s] remote exception[%s]", authority, method, arg, DmpLog.formatThrowable(e));
            DmpLog.error(TAG, message);

            if (needBuriedForException) {
                BuriedManager.getInstance().submit(BuriedModel.createExceptionEvent(new NormalException(e, 15000), message, null, null, null));
            }
        }
        return result;
    }

    /**
     * The authority is taken from the URI; if it is null, the call fails inside
     * callWithRemoteException and this returns null.
     */
    public static Bundle call(final Uri uri, final String method, final String arg, final Bundle extras) {
        return call(uri.getAuthority(), method, arg, extras);
    }

    /**
     * Every failure path, from null inputs and missing context to provider errors, throws a
     * RemoteException. Callers therefore handle a single checked type, and the original cause
     * survives only as text in the message.
     */
    public static Bundle callWithRemoteException(final String authority, final String method, final String arg, final Bundle extras) throws RemoteException {
        if ((authority == null) || (method == null)) {
            throw new RemoteException(String.format("authority[%s] method[%s] arg[%s] call fail, authority or method can not be null", authority, method, arg));
        }

        final Context context = ContextUtils.getContext();
        if (context == null) {
            throw new RemoteException(String.format("authority[%s] method[%s] arg[%s] call fail, context is null", authority, method, arg));
        }

        final ContentResolver cr = context.getContentResolver();
        if (cr == null) {
            throw new RemoteException(String.format("authority[%s] method[%s] arg[%s] call fail, ContentResolver is null", authority, method, arg));
        }

        // 使用不稳定的ContentProviderClient对象
        final ContentProviderClient client = cr.acquireUnstableContentProviderClient(authority);
        if (client == null) {
            throw new RemoteException(String.format("authority[%s] method[%s] arg[%s] call fail, ContentProviderClient is null", authority, method, arg));
        }

        try {
            // Runtime exceptions thrown by the provider are also caught below and rewrapped, so
            // nothing unchecked escapes from here.
            return client.call(method, arg, extras);
        } catch (DeadObjectException e) {
            // provider的进程碰巧死了
            throw new RemoteException(String.format("authority[%s] method[%s] arg[%s] call fail, provider is dead exception[%s]", authority, method, arg, DmpLog.formatThrowable(e)));
        } catch (RemoteException e) {
            // 正常被远端抛了异常
            throw new RemoteException(String.format("authority[%s] method[%s] arg[%s] call fail, remote exception[%s]", authority, method, arg, DmpLog.formatThrowable(e)));
        } catch (Exception e) {
            // 未知异常
            throw new RemoteException(String.format("authority[%s] method[%s] arg[%s] call fail, unknown exception[%s]", authority, method, arg, DmpLog.formatThrowable(e)));
        } finally {
            // Runs on success and on every failure path, so the acquired client is always
            // released.
            client.close();
        }
    }

    /**
     * Failures are only logged, so callers get no signal that the notification was not sent.
     */
    public static void notifyChange(final String authority, final Map<String, String> parameterMap) {
        // 读取context
        final Context context = ContextUtils.getContext();
        if (context == null) {
            DmpLog.error(TAG, String.format("authority[%s] call fail, context is null", authority));
            return;
        }

        // 读取contentResolver
        final ContentResolver cr = context.getContentResolver();
        if (cr == null) {
            DmpLog.error(TAG, String.format("authority[%s] call fail, contentResolver is null", authority));
            return;
        }

        try {
            Uri uri = Uri.parse("content://" + authority);
            if (parameterMap != null && !parameterMap.isEmpty()) {
                Uri.Builder builder = uri.buildUpon();
                for (Map.Entry<String, String> entry : parameterMap.entrySet()) {
                    builder.appendQueryParameter(entry.getKey(), entry.getValue());
                }
                uri = builder.build();
            }
            // A null observer means no registered observer is left out of the notification.
            cr.notifyChange(uri, null);
        } catch (Exception e) {
            DmpLog.error(TAG, String.format("authority[%s] notify fail, unknown exception:[%s]", authority, e.getMessage()));
        }
    }
}

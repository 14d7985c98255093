/*
 * Runs ContentResolver queries on the background executor and waits up to 300000 ms, turning
 * failures and timeouts into ExternalCommException. query and queryWithSelection catch that
 * exception, submit it as an event and return null, while queryOrThrow lets it propagate. The
 * worker and the waiting caller share a one-element cursor array and an abandoned flag, both
 * guarded by the array's lock, so a cursor that arrives after the caller gave up is closed instead
 * of being left open.
 */
package com.oplus.oss.common.utils;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.oplus.oss.common.eventtrack.BuriedManager;
import com.oplus.oss.common.eventtrack.BuriedModel;
import com.oplus.oss.common.thread.BackgroundExecutor;
import com.oplus.oss.enginecore.exception.ExternalCommException;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ProviderUtils {

  /**
   * Non-null parts are put under the standard ContentResolver SQL query-argument keys; when all
   * three are null, no Bundle is passed at all.
   */
  public static Bundle createQueryArgs(String selection, String[] selectionArgs, String orderBy) {
    if (selection == null && selectionArgs == null && orderBy == null) {
      return null;
    }

    Bundle queryArgs = new Bundle();

    if (selection != null) {
      queryArgs.putString("android:query-arg-sql-selection", selection);
    }
    if (selectionArgs != null) {
      queryArgs.putStringArray("android:query-arg-sql-selection-args", selectionArgs);
    }
    if (orderBy != null) {
      queryArgs.putString("android:query-arg-sql-sort-order", orderBy);
    }
    return queryArgs;
  }

  public static Cursor query(
      Uri uri, String[] projection, Bundle args) {
    try {
      return queryOrThrow(uri, projection, args);
    } catch (ExternalCommException e) {
      BuriedManager.getInstance()
          .submit(BuriedModel.createExceptionEventSimple(e, ""));
      return null;
    }
  }

  public static Cursor queryWithSelection(Uri uri, String[] projection,
      String selection, String[] selectionArgs, String orderBy) {
    try {
      return queryOrThrow(uri, projection, createQueryArgs(selection, selectionArgs, orderBy));
    } catch (ExternalCommException e) {
      BuriedManager.getInstance()
          .submit(BuriedModel.createExceptionEventSimple(e, ""));
      return null;
    }
  }

  public static Cursor queryOrThrow(
      Uri uri, String[] projection, Bundle args) {

    String stringBuilder = "uri:" + uri
        + ", projection:" + Arrays.toString(projection)
        + ", args:" + args;

    DmpLog.info(ProviderUtils.class.getSimpleName(),
        "queryOrThrow " + stringBuilder);

    final Cursor[] cursorRef = new Cursor[1];
    cursorRef[0] = null;
    // Set under the cursorRef lock once the caller has given up waiting.
    final boolean[] abandoned = new boolean[1];

    Callable<Void> callable = () -> {
      try {
        Cursor cursor = ContextUtils.getContext().getContentResolver().query(
              uri, projection, args, null);
        // The flag is read under the same lock the timeout path takes, so a late cursor is either
        // closed here or stored and then closed by the caller.
        synchronized (cursorRef) {
          if (abandoned[0]) {
            if (cursor != null) {
              cursor.close();
            }
          } else {
            cursorRef[0] = cursor;
          }
        }
      } catch (Throwable e) {
        // Any failure inside the worker reaches future.get as an ExecutionException and is wrapped
        // again at the outer catch.
        throw new ExternalCommException("query failed, " + stringBuilder, e,
            16000);
      }
      return null;
    };

    Future<Void> future = null;

    try {
      future = BackgroundExecutor.getExecutor().submit(callable);

      future.get(
          300000L,
          TimeUnit.MILLISECONDS);

      // An empty cursor whose extras carry "error_code" is reported as unauthorized but still
      // returned to the caller.
      if (null != cursorRef[0] && 0 == cursorRef[0].getCount()) {
        Bundle extras = cursorRef[0].getExtras();
        if (null != extras && extras.containsKey("error_code")) {
          DmpLog.report(ProviderUtils.class.getSimpleName(),
              "Unauthorized, error code is: " + extras.getString("error_code"));
          return cursorRef[0];
        }
      }

      if (cursorRef[0] != null) {
        return cursorRef[0];
      } else {
        // A null cursor becomes a RuntimeException, which the outer catch rethrows as
        // ExternalCommException.
        throw new RuntimeException("cursor is null");
      }
    } catch (TimeoutException e) {
      // cancel(true) interrupts the worker, but a query that is already running can still finish
      // later; the abandoned flag below handles that cursor.
      if (future != null && !future.isDone() && !future.isCancelled()) {
        boolean cancelResult = future.cancel(true);
        DmpLog.info(ProviderUtils.class.getSimpleName(), "timeout cancel : " + cancelResult);
      }
      synchronized (cursorRef) {
        abandoned[0] = true;
        if (cursorRef[0] != null) {
          cursorRef[0].close();
          cursorRef[0] = null;
        }
      }
      throw new ExternalCommException("Query timed out, " + stringBuilder, e,
          16000);
    } catch (Throwable e) {
      // Also covers the null-cursor case, ExecutionException from the worker and interruption
      // while waiting.
      throw new ExternalCommException("feature get failed, " + stringBuilder, e,
          16000);
    }
  }
}

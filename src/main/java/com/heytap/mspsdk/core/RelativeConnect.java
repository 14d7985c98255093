/*
 * Decides whether a separate service hands out its core binder through a content provider, and
 * caches the result in three volatile static flags. checkMspRelativeConnectivity is the
 * synchronized entry point. It skips probing when a positive result or a finished check is already
 * cached; otherwise it runs realCheck and marks the check done. realCheck queries the provider,
 * and a binder under "msp-core" in the cursor extras marks the service connectable and registers a
 * death recipient. reset and onCoreBinderDied let callers clear the cache.
 */
package com.heytap.mspsdk.core;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.heytap.msp.IMspCoreBinder;
import com.heytap.mspsdk.log.MspLog;
import com.heytap.mspsdk.proxy.InvokeRequest;
import com.heytap.mspsdk.util.ContentProviderHelper;

public class RelativeConnect {

    private static final String TAG = "RelativeConnect";

    /**
     * Set after any probe, whether it succeeded or not, so a failed probe is not retried until
     * reset or the provider's binder dies.
     */
    private static volatile boolean hasCheckedRelativeConnectivity;
    private static volatile boolean isRelativeConnectable;
    /**
     * Set only when the probe ran while the core binder already existed; onCoreBinderDied clears
     * state only in that case.
     */
    private static volatile boolean needRestWhenCoreDead;
    public static boolean hasCheck() {
        return hasCheckedRelativeConnectivity;
    }

    public static boolean isRelativeConnectable() {
        return isRelativeConnectable;
    }

    public static synchronized void checkMspRelativeConnectivity(MspCoreState coreState, InvokeRequest request) {
        if (request == null) {
            return;
        }
        // Recorded before the early returns, so every non-null request gets this mark even when no
        // probe runs.
        request.putTimeRecorder("checkRStart");
        if (isRelativeConnectable) {
            // msp is relative connectable, no more check
            return;
        }

        if (hasCheckedRelativeConnectivity) {
            // msp had checked, no more
            return;
        }

        request.putTimeRecorder("realCheckStart");
        realCheck(coreState, request);
        request.putTimeRecorder("realCheckEnd");
        // Set even when enableRelativeCheck was false or the query threw, because realCheck
        // handles its own failures.
        hasCheckedRelativeConnectivity = true;
    }


    private static void realCheck(MspCoreState coreState, InvokeRequest request) {
        // relative connect provider authority
        final String authorityV2 = "com.heytap.msp.v2.dectect.provider";

        Uri uri = Uri.parse("content://" + authorityV2);
        Context context = SdkRunTime.getInstance().getContext();
        if (coreState.enableRelativeCheck(context)) {
            if (SdkRunTime.getInstance().isCoreBinderExist()) {
                needRestWhenCoreDead = true;
            }
            Cursor cursor = null;
            try {
                request.putTimeRecorder("checkProviderStart");
                cursor = ContentProviderHelper.unstableQuery(context, uri);
                if (cursor != null) {
                    MspLog.iIgnore(TAG, "relative connect check success");
                    Bundle bundle = cursor.getExtras();
                    // Only the cursor extras are used; no rows are read.
                    IBinder iBinder = bundle.getBinder("msp-core");
                    if (iBinder != null) {
                        isRelativeConnectable = true;
                        IInterface mspCore = IMspCoreBinder.Stub.asInterface(iBinder);
                        try {
                            // When the provider's process dies, both flags are cleared so the next
                            // checkMspRelativeConnectivity call probes again; needRestWhenCoreDead
                            // is left unchanged.
                            mspCore.asBinder().linkToDeath(() -> {
                                MspLog.iIgnore(TAG, "msp is exit");
                                isRelativeConnectable = false;
                                hasCheckedRelativeConnectivity = false;
                            },0);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            isRelativeConnectable = false;
                        }
                    }
                }
                request.putTimeRecorder("checkProviderEnd");
            } catch (Exception e) {
                isRelativeConnectable = false;
                e.printStackTrace();
                MspLog.iIgnore(TAG, "relative connect check failed");
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        }
    }

    public static void onCoreBinderDied() {
        // If the core binder already existed when the probe ran, its death clears all three flags;
        // otherwise the cached result survives.
        if (needRestWhenCoreDead ) {
            reset();
        }
    }

    public static void reset() {
        hasCheckedRelativeConnectivity = false;
        isRelativeConnectable = false;
        needRestWhenCoreDead = false;
    }
}

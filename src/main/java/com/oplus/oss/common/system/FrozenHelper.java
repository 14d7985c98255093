/*
 * Reference-counts two kinds of protection against the system freezing the app in the background
 * and forwards them to the system freeze manager: timed delay requests and open-ended keep
 * requests. Every public request and release method locks on the shared FrozenState, which holds
 * both counts, the latest delay expiry and the keep-active flag, and also receives the manager's
 * callbacks. While keep protection is active, delay requests are only recorded; when the last keep
 * request is released, any delay time still left is requested again. Support is probed once, by
 * calling a manager method, and cached.
 */
package com.oplus.oss.common.system;

import android.content.Context;

import com.oplus.app.IOplusProtectConnection;
import com.oplus.app.OplusHansFreezeManager;
import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.common.utils.DmpLog;

import java.util.concurrent.TimeUnit;

public class FrozenHelper {
    /**
     * As an expiry update it resets the stored expiry to 0; as a duration it sends
     * setDelayProtectionImpl down the cancel branch.
     */
    private static final long DELAY_CANCEL = -1;
    /**
     * Three minutes, 180000 ms, used by the no-argument requestFrozenDelay.
     */
    private static final long DELAY_DEFAULT = TimeUnit.MINUTES.toMillis(3);
    private static final String REASON_COMPLETION = "AutoDelayFromKeptRelease";
    private static final String REASON_DEFAULT = "BackgroundWork";
    private static final int STATE_DISABLED = -1;
    private static final int STATE_ENABLED = 1;
    private static final int STATE_IDLE = 0;
    private static final String TAG = "FrozenHelper";
    /**
     * Cached probe result: 0 not yet checked, 1 supported, -1 not supported, matching STATE_IDLE,
     * STATE_ENABLED and STATE_DISABLED.
     */
    private static volatile int sSupportFrozenProtect = 0;
    private final FrozenState mFrozenState = new FrozenState(this);
    private final OplusHansFreezeManager mHansFreezeManager;

    public static class Holder {
        private static final FrozenHelper INSTANCE = new FrozenHelper();

        private Holder() {
        }

        public static FrozenHelper getInstance() {
            return INSTANCE;
        }
    }

    private FrozenHelper() {
        this.mHansFreezeManager = OplusHansFreezeManager.getInstance();
    }

    private void checkCompleteDelayRequest() {
        // Example: a 180000 ms delay requested 60000 ms before the keep release leaves about
        // 120000 ms, which is requested again; an expiry that has passed or was reset to 0 gives
        // no positive value and nothing is sent.
        long delayRequestTimeLeft = FrozenState.getDelayRequestTimeLeft(this.mFrozenState);
        if (delayRequestTimeLeft > 0) {
            DmpLog.debug(TAG, "checkDelayRequestFromKeptRelease, has delay request, apply:" + delayRequestTimeLeft);
            setDelayProtectionImpl(ContextUtils.getContext(), REASON_COMPLETION, delayRequestTimeLeft);
        }
    }

    private static void checkSupportStateImpl() {
        try {
            Context context = ContextUtils.getContext();
            // The result is discarded: the call only shows whether the method exists, and only
            // NoSuchMethodError marks lack of support. Other throwables propagate and leave the
            // state at 0, so the probe runs again on the next isSupport call.
            OplusHansFreezeManager.getInstance().getFrozenDelayTime(context);
            sSupportFrozenProtect = 1;
        } catch (NoSuchMethodError e) {
            sSupportFrozenProtect = -1;
            DmpLog.info(TAG, "check support frozen protection failed:" + e.getMessage());
        }
    }

    private long getFrozenDelayTimeImpl(Context context) {
        if (!isSupport()) {
            // Returns -1 when unsupported without calling the manager.
            return -1;
        }
        return this.mHansFreezeManager.getFrozenDelayTime(context);
    }

    public static FrozenHelper getInstance() {
        return Holder.getInstance();
    }

    public static boolean isSupport() {
        // The volatile read lets later calls skip the lock once the probe has run, and the second
        // check inside the lock keeps concurrent first callers from probing twice.
        if (sSupportFrozenProtect == 0) {
            synchronized (FrozenHelper.class) {
                if (sSupportFrozenProtect == 0) {
                    checkSupportStateImpl();
                }
            }
        }
        return sSupportFrozenProtect == 1;
    }

    private void setDelayProtectionImpl(Context context, String str, long j) {
        // Delay requests are held back during keep protection; FrozenState still records their
        // expiry, and checkCompleteDelayRequest applies what is left after the keep release.
        if (FrozenState.inKeepProtection(this.mFrozenState)) {
            DmpLog.info(TAG, "setDelayProtectionImpl, inKeepProtection.");
        } else if (!isSupport()) {
            DmpLog.info(TAG, "setDelayProtectionImpl, not support!!");
        } else {
            try {
                // A positive duration requests a delay with FrozenState as the callback; zero or
                // negative, such as the -1 from cancelFrozenDelay, cancels the delay.
                if (j > 0) {
                    DmpLog.debug(TAG, "request delay protection execute!!");
                    this.mHansFreezeManager.requestFrozenDelay(context, j, str, this.mFrozenState);
                    return;
                }
                DmpLog.debug(TAG, "cancel delay protection execute!!");
                this.mHansFreezeManager.cancelFrozenDelay(context);
            } catch (NoSuchMethodError e) {
                DmpLog.error(TAG, "execute delay protection exception: " + e.getMessage());
            }
        }
    }

    private void setKeepProtectImpl(Context context, String str, boolean z) {
        if (z) {
            // A keep request made while already protected only raises the count, so the manager
            // gets one keep call per protection period.
            if (!FrozenState.inKeepProtection(this.mFrozenState)) {
                if (!isSupport()) {
                    DmpLog.info(TAG, "setKeepProtectImpl, not support!!");
                    return;
                }
                try {
                    DmpLog.debug(TAG, "request keep protection execute!!");
                    this.mHansFreezeManager.keepBackgroundRunning(context, str, true, this.mFrozenState);
                    // The flag is set as soon as the call returns, before onSuccess arrives; if
                    // the call throws, the flag stays false while the count stays raised.
                    FrozenState.setInKeepProtection(this.mFrozenState, true);
                } catch (NoSuchMethodError e) {
                    DmpLog.error(TAG, "request keep protection error: " + e.getMessage());
                }
            }
        } else if (FrozenState.inKeepProtection(this.mFrozenState)) {
            // Reached only while keep protection is marked; when unsupported it returns before the
            // flag is cleared.
            if (!isSupport()) {
                DmpLog.info(TAG, "setKeepProtectImpl, not support!!");
                return;
            }
            try {
                DmpLog.debug(TAG, "release keep protection execute!!");
                this.mHansFreezeManager.keepBackgroundRunning(context, str, false, this.mFrozenState);
            } catch (NoSuchMethodError e2) {
                DmpLog.error(TAG, "release keep protection error: " + e2.getMessage());
            }
            // The flag must be cleared before checkCompleteDelayRequest, otherwise
            // setDelayProtectionImpl would refuse the pending delay. It is cleared even when the
            // release call throws; only a later keep request or onSuccess sets it back.
            FrozenState.setInKeepProtection(this.mFrozenState, false);
            // Re-apply a pending delay request that was held back during keep protection
            checkCompleteDelayRequest();
        }
    }

    public void cancelFrozenDelay(Context context) {
        synchronized (this.mFrozenState) {
            // True only when this was the last outstanding delay request, and in that case the
            // stored expiry has also been reset to 0.
            boolean noDelayRequestLeft = FrozenState.deleteDelayRequest(this.mFrozenState);
            DmpLog.debug(TAG, "cancelFrozenDelay:" + noDelayRequestLeft);
            if (noDelayRequestLeft) {
                // A null reason and -1 select the cancel branch in setDelayProtectionImpl.
                setDelayProtectionImpl(context, null, -1);
            } else {
                DmpLog.info(TAG, "cancelFrozenDelay, still has request");
            }
        }
    }

    public long getFrozenDelayTime() {
        return getFrozenDelayTimeImpl(ContextUtils.getContext());
    }

    public void releaseKeepProtection(Context context, String str) {
        synchronized (this.mFrozenState) {
            // Example: after two requestKeepProtection calls, the first release drops the count to
            // 1 and returns false, and the second reaches 0 and releases. A release with no open
            // request also returns true, since the count is clamped back to 0.
            if (FrozenState.deleteKeepRequest(this.mFrozenState)) {
                setKeepProtectImpl(context, str, false);
            } else {
                DmpLog.info(TAG, "releaseKeepProtection, still has request");
            }
        }
    }

    public void requestFrozenDelay() {
        requestFrozenDelay(ContextUtils.getContext(), REASON_DEFAULT, DELAY_DEFAULT);
    }

    public void requestFrozenDelay(Context context, String str, long j) {
        synchronized (this.mFrozenState) {
            // addDelayRequest always counts the request and extends the expiry, but signals a
            // manager call only outside keep protection and when the current delay time is shorter
            // than j: with 60000 ms current, a new 180000 ms is sent and a new 30000 ms is not.
            if (FrozenState.addDelayRequest(this.mFrozenState, j)) {
                setDelayProtectionImpl(context, str, j);
            } else {
                DmpLog.info(TAG, "requestFrozenDelay, no need to update");
            }
        }
    }

    public void requestKeepProtection(Context context, String str) {
        synchronized (this.mFrozenState) {
            FrozenState.addKeepRequest(this.mFrozenState);
            setKeepProtectImpl(context, str, true);
        }
    }

    /**
     * Holds the request bookkeeping and is handed to the manager as the connection callback; its
     * static accessors let the outer class reach the private methods. FrozenHelper changes it
     * inside synchronized blocks on this object, and the synchronized callbacks lock the same
     * object.
     */
    public static class FrozenState extends IOplusProtectConnection.Stub {
        private int mDelayRequestCount;
        /**
         * Wall-clock ms at which the longest requested delay ends; 0 means none.
         */
        private long mDelayRequestExpireTime = 0;
        private final FrozenHelper mHost;
        private boolean mInKeepProtection;
        private int mKeptRequestCount;

        static void setInKeepProtection(FrozenState frozenState, boolean z) {
            frozenState.mInKeepProtection = z;
        }

        private FrozenState(FrozenHelper frozenHelper) {
            this.mHost = frozenHelper;
        }

        private boolean addDelayRequest(long j) {
            this.mDelayRequestCount++;
            updateDelayExpireTime(j);
            return !this.mInKeepProtection && this.mHost.getFrozenDelayTime() < j;
        }

        private void addKeepRequest() {
            this.mKeptRequestCount++;
        }

        static boolean addDelayRequest(FrozenState frozenState, long j) {
            return frozenState.addDelayRequest(j);
        }

        static void addKeepRequest(FrozenState frozenState) {
            frozenState.addKeepRequest();
        }

        static boolean deleteDelayRequest(FrozenState frozenState) {
            return frozenState.deleteDelayRequest();
        }

        private boolean deleteKeepRequest() {
            this.mKeptRequestCount--;
            if (this.mKeptRequestCount > 0) {
                return false;
            }
            DmpLog.info(FrozenHelper.TAG, "deleteKeepRequest, no more quest");
            this.mKeptRequestCount = 0;
            return true;
        }

        static boolean deleteKeepRequest(FrozenState frozenState) {
            return frozenState.deleteKeepRequest();
        }

        static long getDelayRequestTimeLeft(FrozenState frozenState) {
            return frozenState.getDelayRequestTimeLeft();
        }

        private long getDelayRequestTimeLeft() {
            return this.mDelayRequestExpireTime - System.currentTimeMillis();
        }

        static boolean inKeepProtection(FrozenState frozenState) {
            return frozenState.inKeepProtection();
        }

        private boolean inKeepProtection() {
            return this.mInKeepProtection;
        }

        /**
         * Keeps the latest end time: with an expiry at now+180000, a new 60000 ms request leaves
         * it unchanged while 300000 ms moves it to now+300000. Zero or negative resets it to 0.
         */
        private void updateDelayExpireTime(long j) {
            if (j > 0) {
                long currentTimeMillis = System.currentTimeMillis() + j;
                if (currentTimeMillis > this.mDelayRequestExpireTime) {
                    this.mDelayRequestExpireTime = currentTimeMillis;
                    return;
                }
                return;
            }
            this.mDelayRequestExpireTime = 0;
        }

        public void onError(int i) {
            DmpLog.report(FrozenHelper.TAG, "the frozen request error:" + i);
        }

        public synchronized void onSuccess() {
            DmpLog.info(FrozenHelper.TAG, "the frozen request success");
            // Keep protection is marked active once the request is sent; the system confirmation
            // marks it again while a keep request is still counted.
            if (this.mKeptRequestCount > 0) {
                this.mInKeepProtection = true;
            }
        }

        public synchronized void onTimeout() {
            DmpLog.info(FrozenHelper.TAG, "the frozen protection time out");
            // After a timeout all delay bookkeeping is reset, so a later cancelFrozenDelay takes
            // the count to -1, clamps it to 0 and sends a cancel.
            this.mDelayRequestCount = 0;
            this.mDelayRequestExpireTime = 0;
        }

        private boolean deleteDelayRequest() {
            this.mDelayRequestCount--;
            if (this.mDelayRequestCount > 0) {
                return false;
            }
            DmpLog.info(FrozenHelper.TAG, "deleteDelayRequest, no more quest");
            updateDelayExpireTime(FrozenHelper.DELAY_CANCEL);
            this.mDelayRequestCount = 0;
            return true;
        }
    }
}

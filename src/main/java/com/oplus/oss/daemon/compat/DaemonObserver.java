/*
 * Collects content changes under one observed URI and forwards them in batches to the index
 * provider. Each change is stored in pendingValues as its path relative to the observed URI, and
 * an ObserverHandler message with code 1 triggers sendChanges, which sends the whole batch as an
 * onChange call. The ContentObserver callbacks and ObserverHandler both run on the looper of the
 * handler passed in, so pendingValues and retryCount are touched only on that thread.
 */
package com.oplus.oss.daemon.compat;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.storageengine.utils.StorageUtils;
import com.oplus.oss.provider.InnerProviderProxy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** @Description 为了兼容处理，observer类 */
public class DaemonObserver extends ContentObserver {
    public final ObserverHandler handler;
    public Uri observedUri;
    public int retryCount = 0;
    public Set<String> pendingValues = new HashSet<>();

    public DaemonObserver(Handler handler, Uri uri) {
        super(handler);
        this.observedUri = uri;
        this.handler = new ObserverHandler(handler.getLooper());
    }

    @Override
    public void onChange(boolean selfChange) {
        // Without a URI there is nothing to batch, so this overload only reports the call.
        DmpLog.report("DaemonObserver", "onChange unknown");
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        this.onChange(selfChange, uri, 0);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri, int flags) {
        if (uri != null) {
            this.onChange(selfChange, Collections.singletonList(uri), flags);
        }
    }

    @Override
    public void onChange(boolean selfChange, Collection<Uri> uris, int flags) {
        DmpLog.info("DaemonObserver", "onChange, uris:" + uris);
        if (StorageUtils.isLowStorageCached()) {
            DmpLog.info("DaemonObserver", "onChange was ignored because available storage is not enough");
            return;
        }
        // Read before adding: true means this change starts a new batch.
        boolean newPending = this.pendingValues.isEmpty();

        for (Uri uri : uris) {
            if (uri.equals(this.observedUri)) {
                this.pendingValues.add("");
            } else if (uri.toString().length() > this.observedUri.toString().length()) {
                this.pendingValues.add(uri.toString().substring(this.observedUri.toString().length() + 1));
            } else {
                this.pendingValues.add("");
            }
        }

        // A new batch waits 10 seconds. After more than 10 failed sends, further changes only
        // schedule a flush 30 minutes out. Otherwise 500 values are sent at once, replacing any
        // queued flush, and smaller batches get a 10-second flush if none is queued.
        if (newPending) {
            this.handler.sendEmptyMessageDelayed(1, 10000L);
        } else if (this.retryCount > 10) {
            if (!this.handler.hasMessages(1)) {
                this.handler.sendEmptyMessageDelayed(1, 1800000L);
            }

        } else {
            if (this.pendingValues.size() >= 500) {
                this.handler.removeMessages(1);
                this.handler.sendEmptyMessage(1);
            } else if (!this.handler.hasMessages(1)) {
                this.handler.sendEmptyMessageDelayed(1, 10000L);
            }

        }
    }

    public static void flushPending(DaemonObserver observer) {
        observer.sendChanges();
    }

    public final void sendChanges() {
        Bundle bundle = new Bundle();
        bundle.putString("uri", this.observedUri.toString());
        bundle.putStringArrayList("values", new ArrayList<>(this.pendingValues));

        // On success the batch is replaced and retries reset. On failure the values are kept for
        // the next flush; the first five failures each schedule a 10-second retry, and from the
        // sixth on only a later change schedules another attempt.
        try {
            InnerProviderProxy.callWithRemoteException("com.oplus.dmp.index", "onChange", null, bundle);
            this.pendingValues = new HashSet<>();
            this.retryCount = 0;
        } catch (RemoteException e) {
            DmpLog.error("DaemonObserver", "callIndexProvider error:" + e.getMessage());
            ++this.retryCount;
            if (this.retryCount > 5) {
                return;
            }

            this.handler.sendEmptyMessageDelayed(1, 10000L);
        }

    }

    public class ObserverHandler extends Handler {
        public ObserverHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                DmpLog.debug("DaemonObserver", "handleMessage");
                DaemonObserver.flushPending(DaemonObserver.this);
            }

        }
    }
}

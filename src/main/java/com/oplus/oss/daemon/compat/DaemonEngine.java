/*
 * Keeps the compat daemon's registrations for broadcast actions and content URIs in one
 * process-wide instance. init must run first: it opens the Daemon preferences, creates a
 * main-looper handler, and re-registers the saved action and URI sets plus the built-in default
 * URIs. call dispatches register and unregister requests to helpers that update the live receiver
 * or observers and the in-memory sets, then persist the sets so the next init can restore them.
 * One DynamicReceiver serves all actions, while each URI gets its own DaemonObserver in the
 * observers map.
 */
package com.oplus.oss.daemon.compat;

import android.content.ContentResolver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.common.utils.DmpLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DaemonEngine {
    /**
     * Registered on every init but kept out of the persisted uris set.
     */
    public static final String[] defaultUris = {"content://com.android.settings.intelligence.OplusSearchProvider/notify/index_finished"};
    /**
     * In memory only; presence here, not in uris, is what marks a URI as already observed, so
     * registering a default URI again is a no-op.
     */
    public final Map<String, DaemonObserver> observers = new HashMap<>();
    public final Set<String> actions = new HashSet<>();
    public final Set<String> uris = new HashSet<>();
    /**
     * Set by init and null until then; call rejects calls while handler is null.
     */
    public SharedPreferences prefs;
    /**
     * Every DaemonObserver is built on this main-looper handler, so observer callbacks and their
     * flushes run on the main thread.
     */
    public Handler handler;
    public DynamicReceiver receiver;
    public static final DaemonEngine instance = new DaemonEngine();

    public static DaemonEngine getInstance() {
        return instance;
    }

    public final void registerAction(Context context, String action) {
        // Duplicate actions are logged and skipped; a new one is registered with a single-action
        // filter before being added and saved.
        if (!this.actions.contains(action)) {
            this.registerReceiver(context, this.createIntentFilter(action));
            this.actions.add(action);
            this.saveActions();
        } else {
            DmpLog.info("DaemonEngine", "add Action(" + action + "), has registered.");
        }
    }

    public final void registerUri(Context context, String uri) {
        // Persisted only when registration succeeded, so a URI that failed is not restored on the
        // next init.
        if (!this.observers.containsKey(uri)) {
            boolean success = this.registerObserver(context, uri);
            if (success) {
                this.uris.add(uri);
                this.saveUris();
            }
        }

    }

    public final IntentFilter createIntentFilter(String action) {
        return new IntentFilter(action);
    }

    public final IntentFilter createFilterFromActions(Set<String> actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }

        return filter;
    }

    public boolean init(Context context) {
        this.prefs = context.getSharedPreferences("Daemon", 0);
        this.handler = new Handler(Looper.getMainLooper());
        // The handler is created first because every DaemonObserver built during restoreUris takes
        // it.
        this.restoreActions(context);
        this.restoreUris(context);
        return true;
    }

    public Bundle call(Context context, String method, String arg, Bundle extras) {
        if (this.handler == null) {
            DmpLog.report("DaemonEngine", "call(" + method + ") failed, not initialize daemon");
            return null;
        } else {
            Bundle result = new Bundle();
            // Each supported method reports result true whether or not the underlying registration
            // took effect; any other method returns null.
            switch (method) {
                case "registerBroadcast":
                    registerAction(context, arg);
                    result.putBoolean("result", true);
                    return result;
                case "registerContentObserver":
                    this.registerUri(context, arg);
                    result.putBoolean("result", true);
                    return result;
                case "unregisterBroadcast":
                    this.unregisterAction(context, arg);
                    result.putBoolean("result", true);
                    return result;
                case "unregisterContentObserver":
                    this.unregisterUri(context, arg);
                    result.putBoolean("result", true);
                    return result;
                default:
                    DmpLog.report("DaemonEngine", "call daemon failed, not support method:" + method);
                    return null;
            }
        }
    }

    public final void registerReceiver(Context context, IntentFilter filter) {
        // Null context or filter does nothing. One receiver instance is created lazily and reused;
        // the filter's actions are added to it before each registration.
        if (context != null && filter != null) {
            if (this.receiver == null) {
                this.receiver = new DynamicReceiver();
            }
            this.receiver.addActions(filter.actionsIterator());
            context.registerReceiver(this.receiver, filter, 2);

        }
    }

    /**
     * Register obaserver
     * @param context context
     * @param uri uri
     * @return true if register success
     */
    public final boolean registerObserver(Context context, String uri) {
        try {
            // Observers post to the engine handler on the main looper. notifyForDescendants true
            // also delivers changes under the URI. Registration goes through the ContextUtils
            // context, not the argument.
            DaemonObserver observer = new DaemonObserver(this.handler, Uri.parse(uri));
            ContextUtils.getContext().getContentResolver().registerContentObserver(Uri.parse(uri), true, observer);
            this.observers.put(uri, observer);
            DmpLog.info("DaemonEngine", "Register observer: " + uri + " succeed.");
            return true;
        } catch (Exception e) {
            DmpLog.error("DaemonEngine", "Register observer failed, exception: " + e.getMessage());
            return false;
        }
    }

    public final void restoreUris(Context context) {
        int i;
        // Defaults come first and are registered without touching the uris set or preferences.
        for(i = 0; i < defaultUris.length; ++i) {
            if (!this.observers.containsKey(defaultUris[i])) {
                this.registerObserver(context, defaultUris[i]);
            }
        }

        // A saved URI is re-added to the set only when its observer registers again, so the next
        // saveUris leaves out any that failed.
        Set<String> uris = this.prefs.getStringSet("uris", null);
        if (uris != null) {
            for (String uri : uris) {
                if (!this.observers.containsKey(uri)) {
                    boolean success = this.registerObserver(context, uri);
                    if (success) {
                        this.uris.add(uri);
                    }
                }
            }
        }

    }

    public final void restoreActions(Context context) {
        // All saved actions go into one combined filter and one registration.
        Set<String> actions = this.prefs.getStringSet("actions", null);
        if (actions != null && !actions.isEmpty()) {
            this.registerReceiver(context, this.createFilterFromActions(actions));
            this.actions.addAll(actions);
        }

    }

    public final void unregisterAction(Context context, String action) {
        // The set is updated and saved before the receiver is torn down and rebuilt with the
        // remaining actions.
        if (this.actions.contains(action)) {
            this.actions.remove(action);
            this.saveActions();
            unregisterReceiver(context, action);
        }
    }

    public final void unregisterUri(Context context, String uri) {
        // Unknown URIs are ignored; if unregistering fails, the map entry and the saved URI both
        // stay.
        DaemonObserver observer = this.observers.get(uri);
        if (observer != null) {
            boolean success = unregisterObserver(context, observer);
            if (success) {
                this.observers.remove(uri);
                this.uris.remove(uri);
                this.saveUris();
            }
        }

    }

    public final void saveActions() {
        // apply commits asynchronously, so saving does not block the caller.
        this.prefs.edit().putStringSet("actions", this.actions).apply();
    }

    public final void saveUris() {
        this.prefs.edit().putStringSet("uris", this.uris).apply();
    }

    public final void unregisterReceiver(Context context, String action) {
        // Because one receiver holds every action, removing one means unregistering it entirely
        // and re-registering with a filter built from the remaining actions; an empty action
        // clears all actions and leaves it unregistered.
        if (this.receiver == null) {
            DmpLog.info("DaemonEngine", "unregister(" + action + ") failed, no receiver.");
        } else if (TextUtils.isEmpty(action)) {
            this.receiver.clearActions();
            context.unregisterReceiver(this.receiver);
        } else {
            this.receiver.removeAction(action);
            context.unregisterReceiver(this.receiver);
            if (!this.actions.isEmpty()) {
                this.registerReceiver(context, this.createFilterFromActions(this.actions));
            }
        }
    }

    /**
     * Unregister daemon obaserver
     * @param context context
     * @param observer obaserver
     * @return true if unregister success
     */
    public final boolean unregisterObserver(Context context, DaemonObserver observer) {
        try {
            // Unlike registerObserver, this uses the passed context's resolver; a null resolver or
            // any exception gives false.
            ContentResolver resolver = context.getContentResolver();
            if (resolver != null) {
                resolver.unregisterContentObserver(observer);
                return true;
            }
        } catch (Exception e) {
            DmpLog.error("DaemonEngine", "Unregister observer failed, exception: " + e.getMessage());
        }

        return false;
    }

}

/*
 * Lets callers observe selected key events through one of two system key event managers. When the
 * version check holds, it calls android.os.OplusKeyEventManager directly. Otherwise it reaches
 * android.os.ColorKeyEventManager only by reflection: it loads the class, its flag constants,
 * getInstance and the register methods by name, and wraps each caller observer in a dynamic proxy
 * of that class's observer interface. Registering stores the created wrapper in mObserverMap,
 * keyed by the caller's observer. Unregistering takes it back out, so the platform gets the same
 * object it was given. Failures on the reflective path are logged, and the method returns false or
 * the value is left at its default.
 */
package com.heytap.addon.os;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;

import com.heytap.addon.utils.VersionUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class OplusKeyEventManager {

    private static final String TAG = "OplusKeyEventManager";

    private static OplusKeyEventManager sInstance;

    private android.os.OplusKeyEventManager mOplusKeyEventManager;

    /**
     * Set from the reflective getInstance() call and used as the receiver for the reflective
     * register and unregister calls.
     */
    private Object mColorKeyEventManager;

    /**
     * Maps each caller observer to the platform-side wrapper passed at registration, and
     * synchronizedMap makes each put and remove atomic. Registering the same observer twice
     * replaces its stored wrapper, so only the newest wrapper can be found again on unregister.
     */
    private final Map<OnKeyEventObserver, Object> mObserverMap = Collections.synchronizedMap(new HashMap<>());

    private OplusKeyEventManager(android.os.OplusKeyEventManager manager) {
        mOplusKeyEventManager = manager;
    }

    private OplusKeyEventManager(Object manager) {
        mColorKeyEventManager = manager;
    }

    public interface OnKeyEventObserver {
        public void onKeyEvent(KeyEvent event);
    }

    /**
     * Values for the keyEventFlags argument of registerKeyEventObserver, assigned in the static
     * block below.
     */
    public static int LISTEN_VOLUME_UP_KEY_EVENT;
    public static int LISTEN_VOLUME_DOWN_KEY_EVENT;
    public static int LISTEN_CAMERA_KEY_EVENT;

    static {
        if (VersionUtils.greaterOrEqualsToR()) {
            LISTEN_VOLUME_UP_KEY_EVENT = 0x0002;
            LISTEN_VOLUME_DOWN_KEY_EVENT = 0x0004;
            LISTEN_CAMERA_KEY_EVENT = 0x0080;
        } else {
            // Each constant is read from the platform class's public static field. If the class or
            // a field is missing, the error is logged and that field and the ones after it keep
            // the default 0.
            try {
                Class<?> colorKeyEventCls = Class.forName("android.os.ColorKeyEventManager");
                LISTEN_VOLUME_UP_KEY_EVENT = (int) (colorKeyEventCls.getField("LISTEN_VOLUME_UP_KEY_EVENT").get(null));
                LISTEN_VOLUME_DOWN_KEY_EVENT = (int) (colorKeyEventCls.getField("LISTEN_VOLUME_DOWN_KEY_EVENT").get(null));
                LISTEN_CAMERA_KEY_EVENT = (int) (colorKeyEventCls.getField("LISTEN_CAMERA_KEY_EVENT").get(null));
            } catch (Throwable e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * Returns the single instance of this class, creating it if necessary.
     */
    public static OplusKeyEventManager getInstance() {
        // If reflection fails, sInstance stays null and null is returned, and the next call tries
        // again.
        synchronized (OplusKeyEventManager.class) {
            if (sInstance == null) {
                if (VersionUtils.greaterOrEqualsToR()) {
                    sInstance = new OplusKeyEventManager(android.os.OplusKeyEventManager.getInstance());
                } else {
                    try {
                        Class<?> colorKeyEventCls = Class.forName("android.os.ColorKeyEventManager");
                        Method method = colorKeyEventCls.getMethod("getInstance");

                        sInstance = new OplusKeyEventManager(method.invoke(null));
                    } catch (Throwable e) {
                        Log.e(TAG, e.toString());
                    }
                }
            }
            return sInstance;
        }
    }

    /**
     * Handles every call made on the proxy. onKeyEvent goes to the wrapped observer with its first
     * argument cast to KeyEvent. Any other call, such as the toString, equals or hashCode that
     * Proxy routes here, runs on the wrapped observer itself.
     */
    public static class KeyEventObserverInvocationHandler implements InvocationHandler {
        public final OnKeyEventObserver observer;

        public KeyEventObserverInvocationHandler(OnKeyEventObserver ob) {
            this.observer = ob;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getName().equals("onKeyEvent")) {
                observer.onKeyEvent((KeyEvent) args[0]);
                return null;
            }
            return method.invoke(observer, args);
        }
    }

    /**
     * Builds a new proxy on every call, so two proxies for one observer are different objects and
     * unregister needs the stored one. Throws ClassNotFoundException if the platform observer
     * interface cannot be loaded.
     */
    private Object createOnKeyEventObserverProxy(OnKeyEventObserver ob) throws ClassNotFoundException {
        KeyEventObserverInvocationHandler h = new KeyEventObserverInvocationHandler(ob);
        Class<?>[] cls = {Class.forName("android.os.ColorKeyEventManager$OnKeyEventObserver")};
        return Proxy.newProxyInstance(cls[0].getClassLoader(), cls, h);
    }

    public boolean registerKeyEventObserver(Context context, OnKeyEventObserver observer, int keyEventFlags) {
        if (VersionUtils.greaterOrEqualsToR()) {
            android.os.OplusKeyEventManager.OnKeyEventObserver keyEventObserver = new android.os.OplusKeyEventManager.OnKeyEventObserver() {
                @Override
                public void onKeyEvent(KeyEvent event) {
                    observer.onKeyEvent(event);
                }
            };
            // Stored before the platform call, so the map keeps the wrapper even when registration
            // returns false.
            mObserverMap.put(observer, keyEventObserver);
            // Calls the platform getInstance() again rather than reading mOplusKeyEventManager;
            // both values come from that same method.
            return android.os.OplusKeyEventManager.getInstance().registerKeyEventObserver(context, keyEventObserver, keyEventFlags);
        } else {
            try {
                // Index 1 holds the new proxy, which is what gets stored and later handed to
                // unregister.
                Object[] methodArgs = {context, createOnKeyEventObserverProxy(observer), keyEventFlags};
                mObserverMap.put(observer, methodArgs[1]);
                Class<?> colorKeyEventCls = Class.forName("android.os.ColorKeyEventManager");
                // The parameter types must match the platform signature exactly: Context, the
                // platform observer interface and primitive int. Reflection unboxes the Integer in
                // methodArgs to fill the int.
                Method method = colorKeyEventCls.getMethod("registerKeyEventObserver", Context.class,
                        Class.forName("android.os.ColorKeyEventManager$OnKeyEventObserver"), Integer.TYPE);

                // Invoked on the ColorKeyEventManager returned by getInstance().
                return (boolean) method.invoke(mColorKeyEventManager, methodArgs);
            } catch (Throwable e) {
                Log.e(TAG, e.toString());
                return false;
            }
        }
    }

    public boolean unregisterKeyEventObserver(Context context, OnKeyEventObserver observer) {
        if (VersionUtils.greaterOrEqualsToR()) {
            // A fresh wrapper that is used only when the observer has no stored entry.
            android.os.OplusKeyEventManager.OnKeyEventObserver keyEventObserver = new android.os.OplusKeyEventManager.OnKeyEventObserver() {
                @Override
                public void onKeyEvent(KeyEvent event) {
                    observer.onKeyEvent(event);
                }
            };

            // Removing the entry means a second unregister for the same observer falls back to the
            // fresh wrapper.
            Object registered = mObserverMap.remove(observer);
            if (registered != null) {
                keyEventObserver = (android.os.OplusKeyEventManager.OnKeyEventObserver) registered;
            }
            return android.os.OplusKeyEventManager.getInstance().unregisterKeyEventObserver(context, keyEventObserver);
        } else {
            try {
                // The proxy is built before the map removal, so if the interface class cannot be
                // loaded, the stored entry stays in place and false is returned.
                Object[] methodArgs = {context, createOnKeyEventObserverProxy(observer)};
                Object registered = mObserverMap.remove(observer);
                if (registered != null) {
                    methodArgs[1] = registered;
                }

                Class<?> colorKeyEventCls = Class.forName("android.os.ColorKeyEventManager");
                Method method = colorKeyEventCls.getMethod("unregisterKeyEventObserver", Context.class,
                        Class.forName("android.os.ColorKeyEventManager$OnKeyEventObserver"));

                return (boolean) method.invoke(mColorKeyEventManager, methodArgs);
            } catch (Throwable e) {
                Log.e(TAG, e.toString());
                return false;
            }
        }
    }
}

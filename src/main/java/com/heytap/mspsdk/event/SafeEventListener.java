/*
 * Fans each lifecycle callback out to a list of inner listeners, so several listeners can be
 * registered where one EventListener is expected. Every callback method walks the list in order
 * and forwards its arguments unchanged. Each forward is wrapped in its own try/catch, so a
 * listener that throws is logged through handleException and the rest still run. The only shared
 * state is the listener list fixed at construction.
 */
package com.heytap.mspsdk.event;

import com.heytap.mspsdk.log.MspLog;

import java.util.Arrays;
import java.util.List;

/**
 * Callers get no failure signal from any callback, because every Throwable from a listener is
 * caught here and only logged.
 */
public class SafeEventListener implements EventListener {

    /**
     * Iteration order is list order, so listeners earlier in the list are always notified first
     * for every event.
     */
    private final List<EventListener> innerListeners;

    /**
     * Keeps the given list itself, not a copy, so later changes to it by the caller show up in the
     * next callback. A null list makes every callback throw NullPointerException from the loop,
     * which sits outside the try.
     */
    public SafeEventListener(List<EventListener> eventListeners) {
        innerListeners = eventListeners;
    }

    /**
     * With no arguments the list is empty and every callback does nothing. Arrays.asList gives a
     * fixed-size list backed by the varargs array, so listeners can't be added or removed through
     * it.
     */
    public SafeEventListener(EventListener... eventListeners) {
        innerListeners = Arrays.asList(eventListeners);
    }

    @Override
    public void onCallEnd(String authority, String featureId,
        String checkPath, String componentName, int type) {
        // Only the listener call is guarded; an exception from the iterator itself, such as a
        // ConcurrentModificationException when the list changes during the loop, reaches the
        // caller.
        for (EventListener listener : innerListeners) {
            // Putting the try inside the loop isolates listeners. With listeners A, B and C where
            // B throws, A and C are still called and one error is logged. A null element also
            // lands here as a NullPointerException.
            try {
                listener.onCallEnd(authority, featureId, checkPath, componentName, type);
            } catch (Throwable throwable) {
                // Catching Throwable means Errors as well as exceptions are logged and dropped
                // rather than propagated to the code firing the event.
                handleException(throwable);
            }
        }
    }

    @Override
    public void onCallEnd() {
        for (EventListener listener : innerListeners) {
            try {
                listener.onCallEnd();
            } catch (Throwable throwable) {
                handleException(throwable);
            }
        }
    }

    /**
     * Every swallowed failure from every callback goes through this one method to MspLog.e, so
     * this is the one place to change how listener errors are reported.
     */
    private void handleException(Throwable throwable) {
        MspLog.e(throwable);
    }

    @Override
    public void onAssembleTargetBundleEnd() {
        for (EventListener listener : innerListeners) {
            try {
                listener.onAssembleTargetBundleEnd();
            } catch (Throwable throwable) {
                handleException(throwable);
            }
        }
    }

    @Override
    public void onAssembleTargetBundleStart() {
        for (EventListener listener : innerListeners) {
            try {
                listener.onAssembleTargetBundleStart();
            } catch (Throwable throwable) {
                handleException(throwable);
            }
        }
    }

    @Override
    public void onCallException() {
        for (EventListener listener : innerListeners) {
            try {
                listener.onCallException();
            } catch (Throwable throwable) {
                handleException(throwable);
            }
        }
    }

    /**
     * The error argument is passed through as received. A listener that throws while handling it
     * is logged separately, and the original error is not rethrown here.
     */
    @Override
    public void onCallFail(String authority, String featureId,
        String checkPath, String componentName, int type, Throwable error) {
        for (EventListener listener : innerListeners) {
            try {
                listener.onCallFail(authority, featureId, checkPath, componentName, type, error);
            } catch (Throwable throwable) {
                handleException(throwable);
            }
        }
    }

    @Override
    public void onCallInvoke() {
        for (EventListener listener : innerListeners) {
            try {
                listener.onCallInvoke();
            } catch (Throwable throwable) {
                handleException(throwable);
            }
        }
    }

    @Override
    public void onCallInvokeEnd() {
        for (EventListener listener : innerListeners) {
            try {
                listener.onCallInvokeEnd();
            } catch (Throwable throwable) {
                handleException(throwable);
            }
        }
    }

    /**
     * Start and end callbacks are forwarded independently. If one listener throws in onCallStart,
     * it still receives onCallEnd later, so listeners must cope with partial state.
     */
    @Override
    public void onCallStart(String authority, String featureId,
        String checkPath, String componentName, int type) {
        for (EventListener listener : innerListeners) {
            try {
                listener.onCallStart(authority, featureId, checkPath, componentName, type);
            } catch (Throwable throwable) {
                handleException(throwable);
            }
        }
    }

    @Override
    public void onCheckCoreBinderEnd() {
        for (EventListener listener : innerListeners) {
            try {
                listener.onCheckCoreBinderEnd();
            } catch (Throwable throwable) {
                handleException(throwable);
            }
        }
    }

    @Override
    public void onCheckCoreBinderStart() {
        for (EventListener listener : innerListeners) {
            try {
                listener.onCheckCoreBinderStart();
            } catch (Throwable throwable) {
                handleException(throwable);
            }
        }
    }

    @Override
    public void onCheckMspVersionEnd() {
        for (EventListener listener : innerListeners) {
            try {
                listener.onCheckMspVersionEnd();
            } catch (Throwable throwable) {
                handleException(throwable);
            }
        }
    }

    @Override
    public void onCheckMspVersionStart() {
        for (EventListener listener : innerListeners) {
            try {
                listener.onCheckMspVersionStart();
            } catch (Throwable throwable) {
                handleException(throwable);
            }
        }
    }

    @Override
    public void onCheckTargetCpEnd() {
        for (EventListener listener : innerListeners) {
            try {
                listener.onCheckTargetCpEnd();
            } catch (Throwable throwable) {
                handleException(throwable);
            }
        }
    }

    @Override
    public void onCheckTargetCpStart() {
        for (EventListener listener : innerListeners) {
            try {
                listener.onCheckTargetCpStart();
            } catch (Throwable throwable) {
                handleException(throwable);
            }
        }
    }

    @Override
    public void onCoreActivityResult() {
        for (EventListener listener : innerListeners) {
            try {
                listener.onCoreActivityResult();
            } catch (Throwable throwable) {
                handleException(throwable);
            }
        }
    }

    @Override
    public void onCoreActivityStart() {
        for (EventListener listener : innerListeners) {
            try {
                listener.onCoreActivityStart();
            } catch (Throwable throwable) {
                handleException(throwable);
            }
        }
    }

    @Override
    public void onIpcEnd(String authority, String featureId,
        String checkPath, String componentName, int type) {
        for (EventListener listener : innerListeners) {
            try {
                listener.onIpcEnd(authority, featureId, checkPath, componentName, type);
            } catch (Throwable throwable) {
                handleException(throwable);
            }
        }
    }

    /**
     * Same per-listener isolation as onCallFail, applied to the IPC failure path.
     */
    @Override
    public void onIpcFail(String authority, String featureId,
        String checkPath, String componentName, int type, Throwable error) {
        for (EventListener listener : innerListeners) {
            try {
                listener.onIpcFail(authority, featureId, checkPath, componentName, type, error);
            } catch (Throwable throwable) {
                handleException(throwable);
            }
        }
    }

    @Override
    public void onIpcStart(String authority, String featureId,
        String checkPath, String componentName, int type) {
        for (EventListener listener : innerListeners) {
            try {
                listener.onIpcStart(authority, featureId, checkPath, componentName, type);
            } catch (Throwable throwable) {
                handleException(throwable);
            }
        }
    }

    @Override
    public void onRelativeConnectDetectEnd() {
        for (EventListener listener : innerListeners) {
            try {
                listener.onRelativeConnectDetectEnd();
            } catch (Throwable throwable) {
                handleException(throwable);
            }
        }
    }

    /**
     * Like every other zero-argument callback, this forwards nothing but the notification itself
     * and follows the same catch-and-log rule.
     */
    @Override
    public void onRelativeConnectDetectStart() {
        for (EventListener listener : innerListeners) {
            try {
                listener.onRelativeConnectDetectStart();
            } catch (Throwable throwable) {
                handleException(throwable);
            }
        }
    }

}

/*
 * Pairs one invocation request with an event listener and core state, and reports that
 * invocation's lifecycle to the listener. It reports start, end and failure for both the whole
 * call and its IPC step. Each report passes the request's kit name, UUID, IPC type string, module
 * and method id, and failures add the throwable.
 */
package com.heytap.mspsdk.proxy;

import com.heytap.mspsdk.core.MspCoreState;
import com.heytap.mspsdk.event.EventListener;
import com.heytap.mspsdk.event.EventListenerFactory;
import com.heytap.mspsdk.event.SafeEventListener;

public class InvokeCall {
    InvokeRequest request;
    EventListener listener;
    MspCoreState mspCoreState;

    public InvokeCall(InvokeRequest request, EventListenerFactory factory, MspCoreState mspCoreState) {
        this.request = request;
        this.listener = createEventListener(factory, request);
        this.mspCoreState = mspCoreState;
    }

    /**
     * With no factory, a DefaultEventListener is used; either way the listener is wrapped in a
     * SafeEventListener before it is stored.
     */
    private static EventListener createEventListener(EventListenerFactory factory, InvokeRequest invokeRequest) {
        EventListener listener;
        if (factory != null) {
            listener = factory.createListener(invokeRequest);
        } else {
            listener = new EventListenerFactory.DefaultEventListener();
        }
        return new SafeEventListener(listener);
    }

    public void onCallStart() {
        listener.onCallStart(
                request.getKitName(),
                request.getUUID(),
                request.getIPCTypeStr(),
                request.getModule(),
                request.getMethodId()
        );
    }

    public void onCallEnd() {
        listener.onCallEnd(
                request.getKitName(),
                request.getUUID(),
                request.getIPCTypeStr(),
                request.getModule(),
                request.getMethodId()
        );
    }

    /**
     * IPC events carry the same identifying fields as call events, so a listener can match both
     * kinds to one request by its UUID.
     */
    public void onIpcStart() {
        listener.onIpcStart(
                request.getKitName(),
                request.getUUID(),
                request.getIPCTypeStr(),
                request.getModule(),
                request.getMethodId()
        );
    }

    public void onIpcEnd() {
        listener.onIpcEnd(
                request.getKitName(),
                request.getUUID(),
                request.getIPCTypeStr(),
                request.getModule(),
                request.getMethodId()
        );
    }

    /**
     * Failure events add the throwable after the five request fields.
     */
    public void onCallFail(Throwable e) {
        listener.onCallFail(
                request.getKitName(),
                request.getUUID(),
                request.getIPCTypeStr(),
                request.getModule(),
                request.getMethodId(),
                e
        );
    }

    public void onIpcFail(Throwable e) {
        listener.onIpcFail(
                request.getKitName(),
                request.getUUID(),
                request.getIPCTypeStr(),
                request.getModule(),
                request.getMethodId(),
                e
        );
    }
}

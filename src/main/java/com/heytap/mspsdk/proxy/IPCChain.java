/*
 * Gives the generic list-based interceptor chain a concrete type for IPC invocations, with
 * InvokeRequest, Object and InvokeCall as its type arguments.
 */
package com.heytap.mspsdk.proxy;

import com.heytap.mspsdk.interceptor.Interceptor;
import com.heytap.mspsdk.interceptor.StandardListChain;

import java.util.List;

public class IPCChain extends StandardListChain<InvokeRequest, Object, InvokeCall> {
    public IPCChain(List<Interceptor<InvokeRequest, Object, InvokeCall>> interceptors,
                    int index,
                    InvokeRequest request,
                    InvokeCall invokeCall) {
        super(interceptors, index, request, invokeCall);
    }
}

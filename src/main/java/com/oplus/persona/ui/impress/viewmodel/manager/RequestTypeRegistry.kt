/*
 * Keeps a process-wide map from request id to RequestType in a ConcurrentHashMap, so registration
 * and lookup can run on different threads. Registering an id again overwrites the earlier type,
 * and an unknown id returns null.
 */
package com.oplus.persona.ui.impress.viewmodel.manager

import com.oplus.persona.business.engine.impress.processor.request.RequestType
import java.util.concurrent.ConcurrentHashMap

object RequestTypeRegistry {
    private val requestTypes = ConcurrentHashMap<String, RequestType>()

    fun registerRequestType(requestId: String, type: RequestType) {
        requestTypes[requestId] = type
    }

    fun getRequestType(requestId: String): RequestType? {
        return requestTypes[requestId]
    }
}

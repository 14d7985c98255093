/*
 * Keeps a concurrent map from request ID to RequestType for registering, finding and bulk-removing
 * request kinds. Registering an existing ID again overwrites its type.
 */
package com.oplus.persona.business.engine.impress.processor.request

import java.util.concurrent.ConcurrentHashMap

/**
 * 请求标识注册表
 */
object RequestTypeRegistry {

    private val requestTypes = ConcurrentHashMap<String, RequestType>()


    /**
     * 注册请求标识
     */
    fun register(requestId: String, type: RequestType) {
        requestTypes[requestId] = type
    }

    /**
     * 清空所有请求标识
     */
    fun clear() {
        requestTypes.clear()
    }

    /**
     * 根据类型删除请求标识
     */
    fun removeByType(type: RequestType) {
        // removeIf on the entry view drops every ID that maps to the given type.
        requestTypes.entries.removeIf { it.value == type }
    }

    /**
     * 获取请求类型
     */
    fun find(requestId: String): RequestType? {
        return requestTypes[requestId]
    }
}
